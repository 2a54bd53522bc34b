/*
 * Serves a plain-text health probe and a JSON summary of request and bulk-indexing metrics. The
 * probe asks the injected health reporter and answers 200 with "OK" or a bare 500. The metrics
 * endpoint seeds fixed keys with zero and overwrites them from registry metrics whose names end in
 * known suffixes. It then derives a count of requests outside the four tracked response classes.
 * Three helpers read a count or rate from any metric, falling back to zero when the metric lacks
 * that capability.
 */
package driven.server.rest;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.Inject;
import com.google.inject.servlet.RequestScoped;

import driven.server.management.ServerHealthReporter;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Request scope gives each HTTP request its own instance, built through the injected constructor.
 */
@Path("ping")
@RequestScoped
public class PingHandler {

	// Constants ---------------------------------------------------------------------------------

	public final static String PING_PATH = "/ping";
	public final static String METRICS_SUBPATH = "/metrics";
	/**
	 * Resolves to "/ping/metrics", the full address of getMetrics, because METRICS_SUBPATH is also
	 * the value in that method's path annotation.
	 */
	public final static String METRICS_PATH = PING_PATH + METRICS_SUBPATH;

	// Properties --------------------------------------------------------------------------------

	protected ServerHealthReporter serverHealthReporter;
	protected MetricRegistry metricRegistry;

	// Construction ------------------------------------------------------------------------------

	@Inject
	public PingHandler(ServerHealthReporter healthReporter, MetricRegistry metricRegistry) {
		// Both endpoints dereference these fields without null checks, so injection must supply
		// both.
		this.serverHealthReporter = healthReporter;
		this.metricRegistry = metricRegistry;
	}

	// GET Methods -------------------------------------------------------------------------------

	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public Response ping() {
		if (this.serverHealthReporter.isHealthy()) {
			return Response.ok("OK").build();
		}
		// A server error with no body, so monitors must judge health by status code alone.
		return Response.serverError().build();
	}

	/**
	 * A shallow report of metrics compiled for production monitoring.
	 *
	 * @return A JSON document.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path(METRICS_SUBPATH)
	public Response getMetrics() {
		// Insertion order is kept, so the JSON lists the seeded keys first and keys added later,
		// such as the put-error figures and metricOtherRequests, at the end.
		Map<String, Object> simpleMetrics = new LinkedHashMap<>();

		// Defaults
		simpleMetrics.put("metricBulkPuts", 0L);
		simpleMetrics.put("metricBulkPutsMeanRate", 0.0);
		simpleMetrics.put("metricBulkPuts15MinRate", 0.0);
		simpleMetrics.put("metricBulkDocs", 0L);
		simpleMetrics.put("metricBulkDocsMeanRate", 0.0);
		simpleMetrics.put("metricBulkDocs15MinRate", 0.0);
		simpleMetrics.put("metricBulkDocSuccesses", 0L);
		simpleMetrics.put("metricBulkDocSuccessesMeanRate", 0.0);
		simpleMetrics.put("metricBulkDocSuccesses15MinRate", 0.0);
		simpleMetrics.put("metricBulkDocErrors", 0L);
		simpleMetrics.put("metricBulkDocErrorsMeanRate", 0.0);
		simpleMetrics.put("metricBulkDocErrors15MinRate", 0.0);
		simpleMetrics.put("metricTotalRequests", 0L);
		simpleMetrics.put("metricOkRequests", 0L);
		simpleMetrics.put("metricBadRequests", 0L);
		simpleMetrics.put("metricNotFoundRequests", 0L);
		simpleMetrics.put("metricServerErrorRequests", 0L);

		// Current data
		for (Entry<String, Metric> metricEntry : metricRegistry.getMetrics().entrySet()) {
			// Matching is by name suffix, so if several registered names share one suffix, the
			// entry iterated last overwrites the earlier ones.
			if (metricEntry.getKey().endsWith(".instrumentedFilter.requests")) {
				simpleMetrics.put("metricTotalRequests", getMetricCount(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith(".instrumentedFilter.responseCodes.ok")) {
				simpleMetrics.put("metricOkRequests", getMetricCount(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith(".instrumentedFilter.responseCodes.badRequest")) {
				simpleMetrics.put("metricBadRequests", getMetricCount(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith(".instrumentedFilter.responseCodes.notFound")) {
				simpleMetrics.put("metricNotFoundRequests", getMetricCount(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith(".instrumentedFilter.responseCodes.serverError")) {
				simpleMetrics.put("metricServerErrorRequests", getMetricCount(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith("rest.bulk.es.put.duration")) {
				// A Timer is both Counting and Metered, so all three figures come from one metric;
				// a plain Counter would give its count but zero rates.
				simpleMetrics.put("metricBulkPuts", getMetricCount(metricEntry.getValue()));
				simpleMetrics.put("metricBulkPutsMeanRate", getMetricMeanRate(metricEntry.getValue()));
				simpleMetrics.put("metricBulkPuts15MinRate", getMetric15MinRate(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith("rest.bulk.es.put.failed")) {
				// These three keys are not seeded, so they appear in the output only when a
				// matching metric is registered.
				simpleMetrics.put("metricBulkPutErrors", getMetricCount(metricEntry.getValue()));
				simpleMetrics.put("metricBulkPutErrorsMeanRate", getMetricMeanRate(metricEntry.getValue()));
				simpleMetrics.put("metricBulkPutErrors15MinRate", getMetric15MinRate(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith("rest.bulk.es.put.doc.requested")) {
				simpleMetrics.put("metricBulkDocs", getMetricCount(metricEntry.getValue()));
				simpleMetrics.put("metricBulkDocsMeanRate", getMetricMeanRate(metricEntry.getValue()));
				simpleMetrics.put("metricBulkDocs15MinRate", getMetric15MinRate(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith("rest.bulk.es.doc.succeeded")) {
				simpleMetrics.put("metricBulkDocSuccesses", getMetricCount(metricEntry.getValue()));
				simpleMetrics.put("metricBulkDocSuccessesMeanRate", getMetricMeanRate(metricEntry.getValue()));
				simpleMetrics.put("metricBulkDocSuccesses15MinRate", getMetric15MinRate(metricEntry.getValue()));
			}
			else if (metricEntry.getKey().endsWith("rest.bulk.es.doc.failed")) {
				simpleMetrics.put("metricBulkDocErrors", getMetricCount(metricEntry.getValue()));
				simpleMetrics.put("metricBulkDocErrorsMeanRate", getMetricMeanRate(metricEntry.getValue()));
				simpleMetrics.put("metricBulkDocErrors15MinRate", getMetric15MinRate(metricEntry.getValue()));
			}
		}
		// Worked example: total 100, ok 80, bad 5, notFound 3, serverError 2 gives 10 other
		// requests. The casts hold because both the seeds and getMetricCount store Long values.
		Long otherRequests = ((Long) simpleMetrics.get("metricTotalRequests"))
				- ((Long) simpleMetrics.get("metricOkRequests"))
				- ((Long) simpleMetrics.get("metricBadRequests"))
				- ((Long) simpleMetrics.get("metricNotFoundRequests"))
				- ((Long) simpleMetrics.get("metricServerErrorRequests"));
		simpleMetrics.put("metricOtherRequests", otherRequests);

		// The map becomes the entity, and the JSON media type declared on the method selects its
		// serializer.
		return Response.ok(simpleMetrics).build();
	}

	// Helpers -----------------------------------------------------------------------------------

	/**
	 * Extract the count from a Metric object.
	 *
	 * @param theMetric Instance or null.
	 * @return 0 for anything but a count.
	 */
	Long getMetricCount(Metric theMetric) {
		// instanceof is false for null, so a null metric yields 0 instead of throwing.
		if (theMetric instanceof Counting) {
			return ((Counting) theMetric).getCount();
		}
		return 0L;
	}

	/**
	 * Extract the mean rate from a Metric object.
	 *
	 * @param theMetric Instance or null.
	 * @return 0.0D for anything but a metered event.
	 */
	Double getMetricMeanRate(Metric theMetric) {
		// Counters and histograms are Counting but not Metered, so they fall through to 0.0.
		if (theMetric instanceof Metered) {
			return ((Metered) theMetric).getMeanRate();
		}
		return 0.0D;
	}

	/**
	 * Extract the 15 minute rate from a Metric object.
	 *
	 * @param theMetric Instance or null.
	 * @return 0.0D for anything but a metered event.
	 */
	Double getMetric15MinRate(Metric theMetric) {
		if (theMetric instanceof Metered) {
			// The exponentially weighted fifteen-minute rate, in events per second like the mean
			// rate.
			return ((Metered) theMetric).getFifteenMinuteRate();
		}
		return 0.0D;
	}
}
