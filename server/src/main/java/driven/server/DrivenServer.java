package driven.server;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.servlet.InstrumentedFilter;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.servlet.GuiceFilter;

import driven.common.DrivenProps;
import driven.common.metrics.Metrics;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * Starts the server: the injector from DrivenServletModule, which starts Elasticsearch, and Jetty
 * on driven.port serving the injector's filter chain and Jersey.
 */
public class DrivenServer
{
	public static void main(String[] args) throws Exception
	{
		start(createInjector()).join();
	}

	/** the injector of DrivenServletModule, which starts Elasticsearch and waits for it */
	public static Injector createInjector()
	{
		return Guice.createInjector(new DrivenServletModule(), binder -> binder.bind(MetricRegistry.class).toInstance(Metrics.getMetricRegistry()));
	}

	/** starts Jetty with the injector's filter chain; port 0 picks a free port */
	public static Server start(Injector injector) throws Exception
	{
		int port = Integer.parseInt(injector.getInstance(DrivenProps.class).getProperty("driven.port", "8080"));
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setAttribute(InstrumentedFilter.REGISTRY_ATTRIBUTE, Metrics.getMetricRegistry());
		context.addFilter(new FilterHolder(injector.getInstance(GuiceFilter.class)), "/*", EnumSet.of(DispatcherType.REQUEST));
		// Jetty runs filters only on the way to a servlet; Jersey, behind the filter chain, answers all paths.
		context.addServlet(DefaultServlet.class, "/");
		server.setHandler(context);
		server.start();
		return server;
	}
}
