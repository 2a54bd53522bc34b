/*
 * Demands basic authentication from any request that has no Authorization header.
 */
package driven.server.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Asks for basic authentication, with 401, when the request carries no Authorization header.
 */
public class PreemptiveAuth implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// Only the header's presence is tested; the credentials are not checked in this filter.
		if (((HttpServletRequest) request).getHeader("Authorization") != null)
		{
			chain.doFilter(request, response);
			// Without this return the 401 would also be sent to a request that passed.
			return;
		}
		((HttpServletResponse) response).setHeader("WWW-Authenticate", "Basic realm=\"driven\"");
		((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
