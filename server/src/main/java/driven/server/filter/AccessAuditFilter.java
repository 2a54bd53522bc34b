/*
 * Logs an access line for each request after the rest of the chain has answered it.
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
import javax.servlet.http.HttpServletResponse;

/**
 * Logs one line for each request once it is answered: remote address, method, URI and status.
 */
public class AccessAuditFilter implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// The chain runs first so the logged status is the one actually set; if the chain throws,
		// no line is logged.
		chain.doFilter(request, response);
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		// The remote address is the client's as the container sees it.
		DrivenLogger.LOG.info("access {} {} {} {}", request.getRemoteAddr(), httpRequest.getMethod(), httpRequest.getRequestURI(), ((HttpServletResponse) response).getStatus());
	}
}
