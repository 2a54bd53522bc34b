package driven.server.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets an Expires header in the past, so that answers are not cached.
 */
public class ExpiresFilter implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		((HttpServletResponse) response).setDateHeader("Expires", 0);
		chain.doFilter(request, response);
	}
}
