/*
 * Passes a request on only when its session is signed in; otherwise answers 401 and the chain
 * stops.
 */
package driven.server.filter;

import com.google.inject.Inject;
import com.google.inject.Provider;

import driven.server.DrivenSession;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers 401 unless the request's session is signed in.
 */
public class RequiredSessionFilter implements Filter
{
	/**
	 * The session is fetched through the provider on each request, not once when the filter is
	 * built.
	 */
	private final Provider<DrivenSession> sessionProvider;

	@Inject public RequiredSessionFilter(Provider<DrivenSession> sessionProvider)
	{
		this.sessionProvider = sessionProvider;
	}

	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		// isSignedIn uses getSession(false), so the check never creates an HTTP session; a request
		// without one is refused.
		if (sessionProvider.get().isSignedIn())
			chain.doFilter(request, response);
		else
			((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
