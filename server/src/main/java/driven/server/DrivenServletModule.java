/*
 * Wires the server's Guice bindings and servlet pipeline: core services are bound as eager or
 * shared singletons, then a chain of servlet filters is registered, and finally Jersey serves
 * every path. Guice Servlet runs filters in the order they are registered, so a filter's position
 * in configureServlets decides what it sees and what runs after it. Provider methods supply the
 * graph format, a per-request DrivenSession and the protocol tolerance resolver. An interceptor
 * checks sessions on methods marked RequiresSession, alongside the path-based
 * RequiredSessionFilter.
 */
package driven.server;

import com.codahale.metrics.servlet.InstrumentedFilter;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.RequestScoped;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import driven.common.DrivenProps;
import driven.common.ObjectMapperProvider;
import driven.common.datamodel.graph.GraphFormatFactory;
import driven.common.datamodel.graph.d3.D3GraphFactory;
import driven.common.es.client.ESClientProvider;
import driven.common.es.index.IndexManager;
import driven.common.http.filter.StaticContent;
import driven.common.metrics.Metrics;
import driven.server.binding.BindingService;
import driven.server.binding.SimpleBindingService;
import driven.server.es.ESInitializer;
import driven.server.es.ESServer;
import driven.server.es.bulk.BulkManager;
import driven.server.es.reindex.ReindexManager;
import driven.server.es.snapshot.SnapshotService;
import driven.server.external.LDAPLookup;
import driven.server.filter.AccessAuditFilter;
import driven.server.filter.AppLinkRedirect;
import driven.server.filter.DebugFilter;
import driven.server.filter.DefaultPageRedirect;
import driven.server.filter.DrivenIdentifierFilter;
import driven.server.filter.ExpiresFilter;
import driven.server.filter.GZIPResponseFilter;
import driven.server.filter.HttpCacheControl;
import driven.server.filter.LicenseFilter;
import driven.server.filter.PreemptiveAuth;
import driven.server.filter.ReindexAccessFilter;
import driven.server.filter.RequestHeaders;
import driven.server.filter.RequiredSessionFilter;
import driven.server.filter.ServerStatusFilter;
import driven.server.filter.SystemAccessFilter;
import driven.server.interceptor.RequiresSession;
import driven.server.interceptor.RequiresSessionInterceptor;
import driven.server.journal.Journalist;
import driven.server.journal.LoggingJournalist;
import driven.server.management.ServerHealthReporter;
import driven.server.management.ServerStatusManager;
import driven.server.util.ProtocolConfigProviderProvider;
import driven.server.util.ProtocolToleranceResolver;
import driven.server.util.Update;
import driven.server.util.VisibilityConfigProvider;
import driven.server.webhooks.MessageQueueHandler;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;

public class DrivenServletModule extends JerseyServletModule
{

	@Override
	protected void configureServlets()
	{

		/* CORE SERVICES */
		bind(DrivenProps.class).to(DrivenServerProps.class).asEagerSingleton();
		// Eager singletons are built when the injector is created, so their constructors run
		// before any request is served. The in(Singleton.class) bindings below are also single
		// shared instances, but Guice may build them on first use.
		bind(IndexManager.class).asEagerSingleton();
		bind(ESClientProvider.class).to(ESServer.class).asEagerSingleton();
		bind(ESInitializer.class).asEagerSingleton();
		bind(ServerStatusManager.class).asEagerSingleton();
		bind(ReindexManager.class).asEagerSingleton();

		bind(LDAPLookup.class).asEagerSingleton();
		bind(ProtocolConfigProviderProvider.class).asEagerSingleton();
		bind(BindingService.class).to(SimpleBindingService.class).in(Singleton.class);

		bind(Journalist.class).to(LoggingJournalist.class).asEagerSingleton();
		bind(SnapshotService.class).asEagerSingleton();
		bind(ServerHealthReporter.class).in(Singleton.class);

		bind(Update.class).asEagerSingleton();

		bind(VisibilityConfigProvider.class).in(Singleton.class);
		bind(MessageQueueHandler.class).in(Singleton.class);

		bind(ObjectMapperProvider.class).in(Singleton.class);
		bind(JacksonJsonProvider.class).in(Singleton.class);

		bind(BulkManager.class).in(Singleton.class);

		bind(DebugFilter.class).in(Singleton.class);
		// Registered first, so DebugFilter wraps every later filter and the Jersey servlet on all
		// paths.
		filter("*").through(DebugFilter.class);

		bind(RequestHeaders.class).in(Singleton.class);
		filter("*").through(RequestHeaders.class);

		bind(GZIPResponseFilter.class).in(Singleton.class);
		filter("*").through(GZIPResponseFilter.class);

		bind(InstrumentedFilter.class).in(Singleton.class);
		// Init parameters for InstrumentedFilter; name-prefix sets the prefix of the metrics it
		// records, built from the server metrics prefix and "instrumentedFilter".
		Map<String, String> params = new HashMap<>();
		params.put("name-prefix", Metrics.format(Metrics.getServerPrefix(), "instrumentedFilter"));
		filter("*").through(InstrumentedFilter.class, params);

		bind(AccessAuditFilter.class).in(Singleton.class);
		filter("*").through(AccessAuditFilter.class);

		bind(AppLinkRedirect.class).in(Singleton.class);
		// Path-specific filters run only for matching paths but keep their place in the chain
		// relative to the catch-all filters around them.
		filter("/driven/*").through(AppLinkRedirect.class);

		bind(DefaultPageRedirect.class).in(Singleton.class);
		filter("/").through(DefaultPageRedirect.class);

		bind(LicenseFilter.class).in(Singleton.class);
		filter("/index.htm*").through(LicenseFilter.class);

		bind(ReindexAccessFilter.class).in(Singleton.class);
		filter("/reindex/*").through(ReindexAccessFilter.class);

		bind(SystemAccessFilter.class).in(Singleton.class);
		filter("/system/*").through(SystemAccessFilter.class);

		bind(ServerStatusFilter.class).in(Singleton.class);
		// Uses "*", so it runs for every path, after the reindex and system access filters have
		// had their turn on those paths.
		filter("*").through(ServerStatusFilter.class);

		bind(ExpiresFilter.class).in(Singleton.class);
		filter("*").through(ExpiresFilter.class);

		bind(PreemptiveAuth.class).in(Singleton.class);
		filter("/provision*").through(PreemptiveAuth.class);

		bind(HttpCacheControl.class).in(Singleton.class);
		// One mapping per static extension, e.g. type "js" yields "*.js". All HttpCacheControl
		// mappings are registered before the StaticContent ones, so for the same request
		// HttpCacheControl runs first.
		for (String type : StaticContent.types())
			filter("*." + type).through(HttpCacheControl.class);

		bind(StaticContent.class).in(Singleton.class);
		for (String type : StaticContent.types())
			filter("*." + type).through(StaticContent.class);

		/* REQUIRED SESSION FILTER - every path except the public ones */
		bind(RequiredSessionFilter.class).in(Singleton.class);
		// The negative lookahead checks only the start of the path, so any path beginning with a
		// listed prefix skips this filter: "/user/login", "/ping" and also "/pingx" or
		// "/bulk/upload/more" are not matched, while "/user/profile" is.
		filterRegex("/(?!user/login|user/logout|user/forgot-password|ping|bulk/upload|handshake|license|invitation/env).*").through(RequiredSessionFilter.class);

		bind(DrivenIdentifierFilter.class).in(Singleton.class);
		filter("*").through(DrivenIdentifierFilter.class);

		// Applies to methods of any class annotated RequiresSession. The interceptor receives
		// providers rather than instances, so the current request and response are looked up on
		// each call.
		bindInterceptor(Matchers.any(), Matchers.annotatedWith(RequiresSession.class), new RequiresSessionInterceptor(getProvider(HttpServletRequest.class), getProvider(HttpServletResponse.class)));

		// Mapped after all filters, so Jersey only sees requests that passed the chain. Resources
		// are scanned from the two listed packages, and POJOMappingFeature turns on JSON mapping
		// of plain objects.
		serve("/*")
				.with(
						GuiceContainer.class,
						new ImmutableMap.Builder<String, String>().put("com.sun.jersey.config.property.packages",
								"driven.server.rest;driven.management.rest").put("com.sun.jersey.api.json.POJOMappingFeature", "true").build());
	}

	/**
	 * One D3 graph factory shared wherever GraphFormatFactory is injected.
	 */
	@Provides @Singleton GraphFormatFactory graphFormatFactory()
	{
		return new D3GraphFactory();
	}

	/**
	 * Request scoped: one DrivenSession per HTTP request, built from that request.
	 */
	@Provides @RequestScoped DrivenSession session(@Context HttpServletRequest request)
	{
		return new DrivenSession(request);
	}

	@Provides @Singleton ProtocolToleranceResolver protocolToleranceResolver(@Context DrivenProps props)
	{
		return new ProtocolToleranceResolver(props);
	}

}
