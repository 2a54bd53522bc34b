/*
 * Wraps the response so the body is gzipped when the client accepts gzip. The wrapper hands out a
 * stream that compresses into the container's stream, drops any content length, and sets
 * Content-Encoding only when a body stream is first asked for. After the chain returns, finish
 * writes the gzip trailer.
 */
package driven.server.filter;

import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Gzips the response body when the request's Accept-Encoding holds gzip.
 */
public class GZIPResponseFilter implements Filter
{
	@Override public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		String acceptEncoding = ((HttpServletRequest) request).getHeader("Accept-Encoding");
		// A plain substring test, so "deflate, gzip" matches as well as "gzip".
		if (acceptEncoding == null || !acceptEncoding.contains("gzip"))
		{
			chain.doFilter(request, response);
			return;
		}
		GZIPResponse gzipResponse = new GZIPResponse((HttpServletResponse) response);
		chain.doFilter(request, gzipResponse);
		// Completes the compressed body; the underlying stream is left open for the container to
		// close.
		gzipResponse.finish();
	}

	/**
	 * Sends what is written through a gzip stream, and marks the answer gzipped once a body is
	 * written; an error page sent with sendError stays as it is.
	 */
	private static class GZIPResponse extends HttpServletResponseWrapper
	{
		/**
		 * Null until getOutputStream is first called, which lets finish tell whether any body went
		 * through gzip.
		 */
		private GZIPServletOutputStream outputStream;

		GZIPResponse(HttpServletResponse response)
		{
			super(response);
		}

		@Override public ServletOutputStream getOutputStream() throws IOException
		{
			if (outputStream == null)
			{
				// The header is set only here, so an answer that never opens the stream, such as a
				// sendError page, is not marked gzipped.
				setHeader("Content-Encoding", "gzip");
				outputStream = new GZIPServletOutputStream(super.getOutputStream());
			}
			return outputStream;
		}

		// the length of the gzipped body is not known beforehand
		@Override public void setContentLength(int length)
		{
		}

		@Override public void setContentLengthLong(long length)
		{
		}

		/**
		 * finish writes the remaining compressed data and the trailer but does not close the
		 * target stream.
		 */
		void finish() throws IOException
		{
			if (outputStream != null)
				outputStream.gzip.finish();
		}
	}

	/**
	 * Forwards writes and flushes to the gzip stream, and readiness and write listeners to the
	 * container's stream, which does the real I/O.
	 */
	private static class GZIPServletOutputStream extends ServletOutputStream
	{
		private final ServletOutputStream target;

		private final GZIPOutputStream gzip;

		GZIPServletOutputStream(ServletOutputStream target) throws IOException
		{
			this.target = target;
			// GZIPOutputStream writes the gzip header to the target as soon as it is built, which
			// is why this constructor can throw IOException.
			this.gzip = new GZIPOutputStream(target);
		}

		@Override public void write(int b) throws IOException
		{
			gzip.write(b);
		}

		@Override public void write(byte[] bytes, int offset, int length) throws IOException
		{
			gzip.write(bytes, offset, length);
		}

		@Override public void flush() throws IOException
		{
			gzip.flush();
		}

		/**
		 * Readiness is the container stream's, since gzip only buffers in front of it.
		 */
		@Override public boolean isReady()
		{
			return target.isReady();
		}

		@Override public void setWriteListener(WriteListener writeListener)
		{
			target.setWriteListener(writeListener);
		}
	}
}
