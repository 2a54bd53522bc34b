/*
 * Integration tests that boot the whole server once per class, on a free port and with a new
 * temporary Elasticsearch home, then drive it over real HTTP. Every test shares that one server,
 * its index and its process-wide counters. Counts are therefore compared as differences, and
 * assertions allow for requests that other tests made. The helpers build raw HttpURLConnection
 * requests: upload posts JSON to the bulk endpoint, and metrics reads the map served at
 * /ping/metrics.
 */
package driven.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Injector;

import driven.common.es.client.ESClientProvider;
import driven.common.metrics.Metrics;
import driven.server.rest.BulkHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server as DrivenServer starts it: embedded Elasticsearch, the filter chain and Jersey.
 */
public class DrivenServerTest
{
	/**
	 * Three put items of different types, each with its own mapKey; the upload test expects those
	 * mapKeys back in this order.
	 */
	private static final String ITEMS = "[{\"type\":\"app\",\"key\":\"app-1\",\"value\":{\"name\":\"wordcount\"},\"mapKey\":\"m1\",\"pluginVersion\":\"2.1\",\"apiKey\":\"api-1\"},"
			+ "{\"type\":\"flow\",\"key\":\"flow-1\",\"value\":{\"name\":\"count\"},\"mapKey\":\"m2\",\"pluginVersion\":\"2.1\"},"
			+ "{\"type\":\"step\",\"key\":\"step-1\",\"value\":{\"name\":\"split\"},\"mapKey\":\"m3\",\"pluginVersion\":\"2.1\"}]";

	private static Injector injector;

	private static Server server;

	private static String base;

	@BeforeClass public static void start() throws Exception
	{
		// Port 0 lets the connector bind any free port, which is read back from the first
		// connector once the server runs.
		System.setProperty("driven.port", "0");
		// A new temporary directory on each run, so the embedded Elasticsearch does not start from
		// documents an earlier run left behind.
		System.setProperty("driven.es.home", Files.createTempDirectory("driven-es").toString());
		// These properties are set before createInjector so they are in place when the server is
		// built.
		System.setProperty("driven.bulk.block", "true");
		injector = DrivenServer.createInjector();
		server = DrivenServer.start(injector);
		// The cast is needed because the server lists its connectors by the general type, and only
		// ServerConnector exposes the bound port.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass public static void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Headers come as name and value in turn, so an odd count reads past the end of the array.
	 */
	private static HttpURLConnection request(String method, String path, byte[] body, String... headers) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		// Redirects are left unfollowed so the redirect tests can read the Location header
		// themselves.
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		for (int i = 0; i < headers.length; i += 2)
			connection.setRequestProperty(headers[i], headers[i + 1]);
		if (body != null)
		{
			connection.setDoOutput(true);
			// Closing the stream ends the request body; the response is fetched only when the
			// caller asks for a code, a header or a stream.
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body);
			}
		}
		return connection;
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in 4096-byte chunks until read returns -1 and decodes only at the end, so a UTF-8
		// character split across two chunks still decodes whole.
		for (int n; (n = in.read(buffer)) != -1; )
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	private static Map<?, ?> metrics() throws IOException
	{
		// Each call is itself a GET through the metrics filter, so reading the counters also
		// changes them.
		return new ObjectMapper().readValue(request("GET", "/ping/metrics", null).getInputStream(), Map.class);
	}

	private static long count(Map<?, ?> metrics, String key)
	{
		// Jackson reads a JSON integer as Integer or Long depending on its size, so the value is
		// widened through Number.
		return ((Number) metrics.get(key)).longValue();
	}

	private static HttpURLConnection upload(String body, String... headers) throws IOException
	{
		// Copies the caller's pairs and appends Content-Type, so callers pass only the extra
		// headers; for example, one pair in gives four entries out.
		String[] all = Arrays.copyOf(headers, headers.length + 2);
		all[headers.length] = "Content-Type";
		all[headers.length + 1] = "application/json";
		return request("POST", "/bulk/upload", body.getBytes(StandardCharsets.UTF_8), all);
	}

	@Test public void pingAnswersOk() throws IOException
	{
		HttpURLConnection ping = request("GET", "/ping", null);
		assertEquals(200, ping.getResponseCode());
		assertEquals("OK", read(ping.getInputStream()));
	}

	@Test public void metricsCountTheRequestsThroughTheFilter() throws IOException
	{
		Map<?, ?> before = metrics();
		// getResponseCode forces each ping to be sent and answered before the second snapshot is
		// taken.
		for (int i = 0; i < 3; i++)
			request("GET", "/ping", null).getResponseCode();
		Map<?, ?> after = metrics();

		// The bulk and error counters must be present even when nothing has raised them.
		for (String key : new String[] { "metricBulkPuts", "metricBulkDocs", "metricBulkDocSuccesses", "metricBulkDocErrors", "metricBadRequests", "metricNotFoundRequests" })
			assertTrue(key, after.containsKey(key));
		// the three pings, and the first metrics request once its answer is counted
		for (String key : new String[] { "metricTotalRequests", "metricOkRequests" })
			assertTrue(key, count(after, key) - count(before, key) >= 3);
		// Requests that fall in none of the named classes; for example, total 20 with 15 ok, 2
		// bad, 1 not found and 0 server errors gives 2 others.
		long others = count(after, "metricTotalRequests") - count(after, "metricOkRequests") - count(after, "metricBadRequests") - count(after, "metricNotFoundRequests") - count(after, "metricServerErrorRequests");
		assertEquals(others, count(after, "metricOtherRequests"));
	}

	@Test public void filterChainRedirectsRefusesAndMarksAnswers() throws IOException
	{
		// Location may be absolute, so only its path is compared.
		assertEquals("/index.html", new URL(request("GET", "/", null).getHeaderField("Location")).getPath());
		// Scheme and host are stripped so that path and fragment are compared together: the app
		// path becomes a fragment route under index.html.
		assertEquals("/index.html#/app/1", request("GET", "/driven/app/1", null).getHeaderField("Location").replaceFirst("^http://[^/]+", ""));
		// A direct request for index.html is refused, although the redirects above point there.
		assertEquals(403, request("GET", "/index.html", null).getResponseCode());
		assertEquals(401, request("GET", "/system/x", null).getResponseCode());
		assertEquals(401, request("GET", "/reindex/x", null).getResponseCode());
		HttpURLConnection provision = request("GET", "/provision", null);
		assertEquals(401, provision.getResponseCode());
		// The challenge names the realm for Basic authentication.
		assertEquals("Basic realm=\"driven\"", provision.getHeaderField("WWW-Authenticate"));

		// Gzip is asked for, and the request id must come back unchanged in the response.
		HttpURLConnection ping = request("GET", "/ping", null, "Accept-Encoding", "gzip", "X-Request-Id", "r-1");
		assertEquals("gzip", ping.getHeaderField("Content-Encoding"));
		// HttpURLConnection does not decompress by itself, so the body is gunzipped here.
		assertEquals("OK", read(new GZIPInputStream(ping.getInputStream())));
		assertEquals("r-1", ping.getHeaderField("X-Request-Id"));
		assertTrue(ping.getHeaderField("X-Driven-Id") != null);
		// Expires must parse to the epoch, 0 ms; -1 is returned only if the header is missing or
		// unparseable.
		assertEquals(0, ping.getHeaderFieldDate("Expires", -1));
	}

	@Test public void sessionFilterPassesOnlyThePublicPrefixes() throws IOException
	{
		// A path under /user that is not public needs a session, so it is refused before it
		// reaches Jersey.
		assertEquals(401, request("GET", "/user/profile", null).getResponseCode());
		// public paths reach Jersey, which has no resource there
		assertEquals(404, request("GET", "/user/login", null).getResponseCode());
		assertEquals(404, request("GET", "/license-info", null).getResponseCode());
	}

	@Test public void uploadWritesThePutItemsToElasticsearch() throws IOException
	{
		HttpURLConnection upload = upload(ITEMS);
		assertEquals(200, upload.getResponseCode());
		// The answer lists the mapKeys of the processed items, in the order they were sent.
		assertEquals("[\"m1\",\"m2\",\"m3\"]", read(upload.getInputStream()));
		assertEquals("3", upload.getHeaderField("X-PutItems-Received"));
		assertEquals("3", upload.getHeaderField("X-PutItems-Processed"));
		// Reads the document straight from the index by type and key, showing that the item's
		// value became the stored source.
		Map<String, Object> source = injector.getInstance(ESClientProvider.class).getClient().prepareGet("driven", "app", "app-1").get().getSource();
		assertEquals("wordcount", source.get("name"));

		// The same items, gzipped and sent with Content-Encoding gzip, must be unzipped by the
		// server and give the same answer.
		ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(gzipped))
		{
			gzip.write(ITEMS.getBytes(StandardCharsets.UTF_8));
		}
		HttpURLConnection gzipUpload = request("POST", "/bulk/upload", gzipped.toByteArray(), "Content-Type", "application/json", "Content-Encoding", "gzip");
		assertEquals("[\"m1\",\"m2\",\"m3\"]", read(gzipUpload.getInputStream()));
	}

	@Test public void uploadAnswersEmptyAndCorruptBodies() throws IOException
	{
		// An empty body counts as no items: 200 with an empty list, not a parse error.
		HttpURLConnection empty = upload("");
		assertEquals(200, empty.getResponseCode());
		assertEquals("[]", read(empty.getInputStream()));
		assertEquals(400, upload("not json").getResponseCode());
	}

	@Test public void itemWithoutValueIsRetriedItemByItem() throws IOException
	{
		// The first item has an empty value object and the second has no value at all; the answer
		// is 400, yet f-2 is stored and both mapKeys come back.
		HttpURLConnection upload = upload("[{\"type\":\"flow\",\"key\":\"f-2\",\"value\":{},\"mapKey\":\"k1\"},{\"type\":\"flow\",\"key\":\"f-3\",\"mapKey\":\"k2\"}]");
		assertEquals(400, upload.getResponseCode());
		// A 4xx body is read from the error stream, since getInputStream throws for such a status.
		assertEquals("[\"k1\",\"k2\"]", read(upload.getErrorStream()));
		assertTrue(injector.getInstance(ESClientProvider.class).getClient().prepareGet("driven", "flow", "f-2").get().isExists());
	}

	@Test public void journalingIsSuppressedOnlyByATrueHeader() throws IOException
	{
		String item = "[{\"type\":\"flow\",\"key\":\"f-4\",\"value\":{},\"mapKey\":\"k4\"}]";
		// The counter lives for the whole process, so the test compares against its value before
		// the three uploads.
		long suppressed = Metrics.getServerCounter(BulkHandler.REST_BULK_UPLOAD_JOURNAL_SUPPRESSED).getCount();
		// Of the three uploads only this one may count: TRUE matches whatever its case, while yes
		// and a missing header do not.
		upload(item, "X-Suppress-Journaling", "TRUE").getResponseCode();
		upload(item, "X-Suppress-Journaling", "yes").getResponseCode();
		upload(item).getResponseCode();
		assertEquals(suppressed + 1, Metrics.getServerCounter(BulkHandler.REST_BULK_UPLOAD_JOURNAL_SUPPRESSED).getCount());
	}
}
