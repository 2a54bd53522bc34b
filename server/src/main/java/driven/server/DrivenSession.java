package driven.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The session of one request. Nothing in this server signs a user in, so no request is signed in.
 */
public class DrivenSession
{
	public static final String USER_ATTRIBUTE = "user";

	private final HttpServletRequest request;

	public DrivenSession(HttpServletRequest request)
	{
		this.request = request;
	}

	/** whether the request belongs to an HTTP session that holds a user */
	public boolean isSignedIn()
	{
		HttpSession httpSession = request.getSession(false);
		return httpSession != null && httpSession.getAttribute(USER_ATTRIBUTE) != null;
	}
}
