/*
 * Wraps @RequiresSession methods: the method runs only when the current request's session holds a
 * user; otherwise the interceptor sends 401 itself and returns null.
 */
package driven.server.interceptor;

import com.google.inject.Provider;

import driven.server.DrivenSession;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Runs a @RequiresSession method for a signed-in session, else answers 401.
 */
public class RequiresSessionInterceptor implements MethodInterceptor
{
	/**
	 * Providers, so each call sees the request and response of the call in progress.
	 */
	private final Provider<HttpServletRequest> requestProvider;

	private final Provider<HttpServletResponse> responseProvider;

	public RequiresSessionInterceptor(Provider<HttpServletRequest> requestProvider, Provider<HttpServletResponse> responseProvider)
	{
		this.requestProvider = requestProvider;
		this.responseProvider = responseProvider;
	}

	@Override public Object invoke(MethodInvocation invocation) throws Throwable
	{
		// A DrivenSession is built fresh from the current request on each call.
		if (new DrivenSession(requestProvider.get()).isSignedIn())
			return invocation.proceed();
		responseProvider.get().sendError(HttpServletResponse.SC_UNAUTHORIZED);
		// The method body does not run; null is returned in place of its result after the 401 is
		// sent.
		return null;
	}
}
