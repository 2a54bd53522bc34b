/*
 * Unit tests for BulkHandler. They replace the bulk manager with one that answers fixed item
 * responses and feed ITEMS in through a proxied servlet request. The status, the Retry-After
 * header, the processed count and the mapKeys returned are all derived from those canned outcomes.
 */
package driven.server.rest;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.DrivenBulkResponse;
import driven.management.protocol.ProtocolServerAction;
import driven.management.rest.PutItem;
import driven.server.es.bulk.BulkManager;
import driven.server.util.ProtocolToleranceResolverTest;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.junit.Test;

/**
 * How BulkHandler answers the per-item outcomes that Elasticsearch reports.
 */
public class BulkHandlerTest
{
	/**
	 * Two flow items at plugin version 1; the resolver built with no settings gives that version
	 * the default action, accept.
	 */
	private static final String ITEMS = "[{\"type\":\"flow\",\"key\":\"a\",\"value\":{},\"mapKey\":\"ka\",\"pluginVersion\":\"1\"},"
			+ "{\"type\":\"flow\",\"key\":\"b\",\"value\":{},\"mapKey\":\"kb\",\"pluginVersion\":\"1\"}]";

	private static BulkItemResponse ok(String id)
	{
		return new BulkItemResponse(0, "index", new IndexResponse("driven", "flow", id, 1, true));
	}

	private static BulkItemResponse failed(String id, Throwable cause)
	{
		return new BulkItemResponse(0, "index", new BulkItemResponse.Failure("driven", "flow", id, cause));
	}

	/** uploads ITEMS to a handler whose bulk manager answers the given item responses */
	private static Response upload(final BulkItemResponse... responses) throws Exception
	{
		// Only put is overridden: it ignores the items it is given and returns the canned
		// responses, so the null constructor arguments stay unused here.
		BulkManager bulkManager = new BulkManager(null, null)
		{
			@Override public DrivenBulkResponse put(List<PutItem> putItems)
			{
				return new DrivenBulkResponse(new BulkResponse(responses, 1), Collections.<PutItem>emptyList());
			}
		};
		// The journaling argument is a no-op lambda, so uploads here record nothing.
		BulkHandler handler = new BulkHandler(bulkManager, null, putItems -> { }, ProtocolToleranceResolverTest.resolver(), null);

		final ByteArrayInputStream body = new ByteArrayInputStream(ITEMS.getBytes(StandardCharsets.UTF_8));
		// Streams the fixed bytes; isFinished turns true once available reaches zero, and isReady
		// always answers true, so reads never wait.
		final ServletInputStream input = new ServletInputStream()
		{
			@Override public int read()
			{
				return body.read();
			}

			@Override public boolean isFinished()
			{
				return body.available() == 0;
			}

			@Override public boolean isReady()
			{
				return true;
			}

			@Override public void setReadListener(ReadListener readListener)
			{
			}
		};
		// The dynamic proxy answers getInputStream with the stream above and returns null for
		// every other method, so any header lookup sees null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(BulkHandlerTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> method.getName().equals("getInputStream") ? input : null);
		return handler.upload(null, request);
	}

	@Test public void retryableFailureWinsOverNonRetryableOne() throws Exception
	{
		// a fails with IllegalArgumentException and b with IllegalStateException; the test expects
		// the second to count as retryable.
		Response response = upload(failed("a", new IllegalArgumentException("mapping")), failed("b", new IllegalStateException("node down")));

		assertEquals(503, response.getStatus());
		// The metadata holds the Integer 10, so assertEquals compares boxed objects, and a Long or
		// String there would fail.
		assertEquals(10, response.getMetadata().getFirst("Retry-After"));
		// the non-retryable item counts as processed, the retryable one is sent again
		assertEquals(Arrays.asList("ka"), response.getEntity());
	}

	@Test public void nonRetryableFailureAloneAnswers400() throws Exception
	{
		Response response = upload(ok("a"), failed("b", new IllegalArgumentException("mapping")));

		assertEquals(400, response.getStatus());
		// A non-retryable failure still counts as processed, so both mapKeys come back and the
		// processed count is 2, although the status is 400.
		assertEquals(Arrays.asList("ka", "kb"), response.getEntity());
		assertEquals(2, response.getMetadata().getFirst("X-PutItems-Processed"));
	}

	@Test public void defaultActionServesWhenToleranceCannotBeResolved() throws Exception
	{
		// Only a default is configured, and the item carries no pluginVersion, so the resolver
		// throws; the handler is expected to answer the configured default, discard.
		BulkHandler handler = new BulkHandler(null, null, null, ProtocolToleranceResolverTest.resolver("driven.protocol.tolerance.default", "discard"), null);
		PutItem noVersion = new ObjectMapper().readValue("{\"type\":\"app\",\"key\":\"a\"}", PutItem.class);

		assertEquals(ProtocolServerAction.discard, handler.getProtocolToleranceServerAction(noVersion));
	}
}
