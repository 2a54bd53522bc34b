/*
 * Echoes the client's X-Request-Id onto the response, so requests and answers can be matched.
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
 * Copies the request's X-Request-Id header, when there is one, onto the response.
 */
public class RequestHeaders implements Filter
{
	public static final String REQUEST_ID = "X-Request-Id";

	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String requestId = ((HttpServletRequest) request).getHeader(REQUEST_ID);
		// Set before the chain runs, while the response is not yet committed; a header added after
		// the body is written could be lost.
		if (requestId != null)
			((HttpServletResponse) response).setHeader(REQUEST_ID, requestId);
		chain.doFilter(request, response);
	}
}
