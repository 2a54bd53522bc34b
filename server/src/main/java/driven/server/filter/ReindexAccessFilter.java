/*
 * Lets requests through only when they come from a loopback address; others get 403.
 */
package driven.server.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import java.net.InetAddress;

import javax.servlet.http.HttpServletResponse;

/**
 * Lets only requests from this machine (a loopback address) through; others get 403.
 */
public class ReindexAccessFilter implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		if (InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress())
			chain.doFilter(request, response);
		else
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
