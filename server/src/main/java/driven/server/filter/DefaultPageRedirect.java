/*
 * Redirects every request that reaches it to "/index.html".
 */
package driven.server.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirects to the default page, /index.html.
 */
public class DefaultPageRedirect implements Filter
{
	/**
	 * The chain is never called, so no later filter or servlet runs; the request path is ignored.
	 */
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		((HttpServletResponse) response).sendRedirect("/index.html");
	}
}
