/*
 * Serves static files from the classpath before the rest of the chain sees the request. The
 * request URI is looked up under "static", and a found file is copied to the response with a MIME
 * type guessed from the path. A miss passes the request on untouched.
 */
package driven.common.http.filter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Serves a static file from the classpath folder "static/" when one matches the path, else passes
 * the request on.
 */
public class StaticContent implements Filter
{
	private static final List<String> TYPES = Arrays.asList("html", "htm", "js", "css", "png", "ico");

	/** the extensions of static files */
	public static List<String> types()
	{
		return TYPES;
	}

	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String path = ((HttpServletRequest) request).getRequestURI();
		// The URI keeps its leading slash, so "/index.html" is looked up as "static/index.html";
		// try-with-resources closes the stream on every path out.
		try (InputStream file = getClass().getClassLoader().getResourceAsStream("static" + path))
		{
			// No resource on the classpath, so later filters and servlets answer the request
			// instead.
			if (file == null)
			{
				chain.doFilter(request, response);
				return;
			}
			// The type comes from the path's extension, for example "text/css" for "/app.css".
			response.setContentType(request.getServletContext().getMimeType(path));
			byte[] buffer = new byte[8192];
			for (int read; (read = file.read(buffer)) != -1; )
				response.getOutputStream().write(buffer, 0, read);
		}
	}
}
