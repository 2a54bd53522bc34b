package driven.common.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;

/**
 * The server's one metric registry, and the names of its metrics.
 */
public class Metrics
{
	private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();

	public static MetricRegistry getMetricRegistry()
	{
		return METRIC_REGISTRY;
	}

	/** joins the parts of a metric name with "." */
	public static String format(String... parts)
	{
		return String.join(".", parts);
	}

	public static String getServerPrefix()
	{
		return "server";
	}

	public static Timer getServerTimer(String name)
	{
		return METRIC_REGISTRY.timer(format(getServerPrefix(), name));
	}

	public static Meter getServerMeter(String name)
	{
		return METRIC_REGISTRY.meter(format(getServerPrefix(), name));
	}

	public static Counter getServerCounter(String name)
	{
		return METRIC_REGISTRY.counter(format(getServerPrefix(), name));
	}
}
