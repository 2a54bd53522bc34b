package driven.server.filter;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Names this server on each answer with an X-Driven-Id header, an id made once when it starts.
 */
public class DrivenIdentifierFilter implements Filter
{
	private static final String DRIVEN_ID = UUID.randomUUID().toString();

	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		((HttpServletResponse) response).setHeader("X-Driven-Id", DRIVEN_ID);
		chain.doFilter(request, response);
	}
}
