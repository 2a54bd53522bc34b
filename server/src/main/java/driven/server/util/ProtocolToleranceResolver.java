/*
 * Maps a plugin version to the server action the server applies to it, wrapped in a
 * ProtocolTolerance. Each call reads the settings again through DrivenProps rather than caching
 * them. A missing version is refused outright, while a version with no entry of its own falls
 * through to the default.
 */
package driven.server.util;

import driven.common.DrivenProps;
import driven.management.protocol.ProtocolServerAction;
import driven.management.protocol.ProtocolTolerance;
import driven.management.protocol.ProtocolToleranceResolutionException;

/**
 * Finds the server action for a plugin version in the settings: driven.protocol.tolerance.VERSION
 * names it, and driven.protocol.tolerance.default (else accept) serves the versions not named.
 */
public class ProtocolToleranceResolver
{
	public static final String PROPERTY_PREFIX = "driven.protocol.tolerance.";

	private final DrivenProps drivenProps;

	public ProtocolToleranceResolver(DrivenProps drivenProps)
	{
		this.drivenProps = drivenProps;
	}

	public ProtocolTolerance getProtocolTolerance(String pluginVersion) throws ProtocolToleranceResolutionException
	{
		if (pluginVersion == null)
			throw new ProtocolToleranceResolutionException("no plugin version given");

		// A version with no entry gets the default: for version 2.0 with only 1.0 configured,
		// driven.protocol.tolerance.2.0 is absent and the default action serves.
		String action = drivenProps.getProperty(PROPERTY_PREFIX + pluginVersion, null);
		if (action == null)
			return new ProtocolTolerance(getDefaultServerAction());

		try
		{
			// valueOf needs the exact constant name, case included, so any other text becomes a
			// resolution error that quotes both the setting and the version.
			return new ProtocolTolerance(ProtocolServerAction.valueOf(action));
		}
		catch (IllegalArgumentException exception)
		{
			throw new ProtocolToleranceResolutionException("protocol tolerance '" + action + "' of plugin version '" + pluginVersion + "' names no server action");
		}
	}

	public ProtocolServerAction getDefaultServerAction()
	{
		return ProtocolServerAction.valueOf(drivenProps.getProperty(PROPERTY_PREFIX + "default", ProtocolServerAction.accept.name()));
	}
}
