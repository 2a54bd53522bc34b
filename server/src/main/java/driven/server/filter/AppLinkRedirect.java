/*
 * Turns an app link into a redirect to the single page, keeping the rest of the path as the
 * fragment.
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
 * Redirects a link into the app, /driven/PATH, to its page, /index.html#/PATH.
 */
public class AppLinkRedirect implements Filter
{
	public static final String APP_LINK_PREFIX = "/driven";

	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// Cuts off the 7 characters of "/driven" without checking them, so "/driven/apps/x"
		// becomes "/apps/x" and redirects to "/index.html#/apps/x"; the chain is not called.
		String path = ((HttpServletRequest) request).getRequestURI().substring(APP_LINK_PREFIX.length());
		((HttpServletResponse) response).sendRedirect("/index.html#" + path);
	}
}
