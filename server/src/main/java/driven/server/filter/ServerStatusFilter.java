/*
 * Refuses requests with 503 until the server is marked running, which ESInitializer does once the
 * Elasticsearch cluster is at least yellow.
 */
package driven.server.filter;

import com.google.inject.Inject;

import driven.server.management.ServerStatusManager;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 503 while the server is not running.
 */
public class ServerStatusFilter implements Filter
{
	private final ServerStatusManager serverStatusManager;

	@Inject public ServerStatusFilter(ServerStatusManager serverStatusManager)
	{
		this.serverStatusManager = serverStatusManager;
	}

	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// Read on every request, so answers switch from 503 to the chain as soon as the status
		// flips.
		if (serverStatusManager.isRunning())
			chain.doFilter(request, response);
		else
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
	}
}
