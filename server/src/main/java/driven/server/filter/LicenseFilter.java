package driven.server.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * The licence check of the app's pages. This build holds no licence and has no way to install one, so it refuses them all with 403.
 */
public class LicenseFilter implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "no licence installed");
	}
}
