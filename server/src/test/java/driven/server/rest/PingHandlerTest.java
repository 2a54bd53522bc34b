/*
 * Tests PingHandler directly, with a metric registry filled by hand and a health reporter stubbed
 * by subclassing, with no server or cluster.
 */
package driven.server.rest;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;

import driven.server.management.ServerHealthReporter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PingHandlerTest
{
	@Test public void metricsMatchKeysBySuffixAndSumTheOtherRequests()
	{
		MetricRegistry registry = new MetricRegistry();
		for (int i = 0; i < 10; i++)
			registry.timer("any.prefix.instrumentedFilter.requests").update(1, TimeUnit.MILLISECONDS);
		registry.meter("x.instrumentedFilter.responseCodes.ok").mark(5);
		registry.meter("x.instrumentedFilter.responseCodes.badRequest").mark(2);
		registry.meter("x.instrumentedFilter.responseCodes.notFound").mark(1);
		registry.meter("x.instrumentedFilter.responseCodes.serverError").mark(1);
		// created is none of the four named codes, yet the expected other count is 10 - 5 - 2 - 1
		// - 1 = 1, so others come from the total, not from the unmatched codes.
		registry.meter("x.instrumentedFilter.responseCodes.created").mark(7);
		registry.meter("server.rest.bulk.es.put.doc.requested").mark(4);
		// A counter whose name only begins with requests must not count toward the totals.
		registry.counter("requests.unrelated").inc(100);

		Map<?, ?> metrics = (Map<?, ?>) new PingHandler(null, registry).getMetrics().getEntity();

		assertEquals(10L, metrics.get("metricTotalRequests"));
		assertEquals(5L, metrics.get("metricOkRequests"));
		assertEquals(4L, metrics.get("metricBulkDocs"));
		// No bulk put meter is registered, so its count reads as 0.
		assertEquals(0L, metrics.get("metricBulkPuts"));
		assertEquals(1L, metrics.get("metricOtherRequests"));
	}

	@Test public void unhealthyServerAnswers500()
	{
		// isHealthy is overridden, so the null client provider is never reached.
		ServerHealthReporter unhealthy = new ServerHealthReporter(null)
		{
			@Override public boolean isHealthy()
			{
				return false;
			}
		};
		assertEquals(500, new PingHandler(unhealthy, new MetricRegistry()).ping().getStatus());
	}
}
