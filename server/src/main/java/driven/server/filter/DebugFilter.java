/*
 * Logs the method and URI of each request at debug level, then passes the request on.
 */
package driven.server.filter;

import driven.common.util.logging.DrivenLogger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Logs the method and URI of each request at debug level.
 */
public class DebugFilter implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// Logged before the chain runs, so the line appears even if a later filter throws; the
		// placeholders are only filled when debug is enabled.
		DrivenLogger.LOG.debug("request {} {}", httpRequest.getMethod(), httpRequest.getRequestURI());
		chain.doFilter(request, response);
	}
}
