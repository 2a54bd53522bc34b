package driven.server.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Lets clients cache static files for an hour; Cache-Control outranks the Expires header.
 */
public class HttpCacheControl implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		((HttpServletResponse) response).setHeader("Cache-Control", "max-age=3600");
		chain.doFilter(request, response);
	}
}
