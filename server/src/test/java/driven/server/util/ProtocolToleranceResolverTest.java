/*
 * Tests ProtocolToleranceResolver against in-memory Properties. BulkHandlerTest reuses its
 * resolver factory.
 */
package driven.server.util;

import static org.junit.Assert.assertEquals;

import driven.common.DrivenProps;
import driven.management.protocol.ProtocolServerAction;
import driven.management.protocol.ProtocolToleranceResolutionException;

import java.util.Properties;

import org.junit.Test;

public class ProtocolToleranceResolverTest
{
	/** a resolver over the given settings, name and value in turn */
	public static ProtocolToleranceResolver resolver(String... settings)
	{
		final Properties properties = new Properties();
		// Names and values are read two at a time, so an odd number of arguments leaves the last
		// name without a value and throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < settings.length; i += 2)
			properties.setProperty(settings[i], settings[i + 1]);
		return new ProtocolToleranceResolver(new DrivenProps()
		{
			// Answered false only to complete DrivenProps; the resolver reads nothing but
			// getProperty.
			@Override public boolean blockOnBulkInsert()
			{
				return false;
			}

			@Override public String getProperty(String name, String defaultValue)
			{
				// Passes the caller's default through, so an absent key gives the resolver's null
				// for a version and accept for the default key.
				return properties.getProperty(name, defaultValue);
			}
		});
	}

	@Test public void configuredVersionGetsItsActionAndOthersTheDefault() throws ProtocolToleranceResolutionException
	{
		ProtocolToleranceResolver resolver = resolver("driven.protocol.tolerance.1.0", "discard");
		assertEquals(ProtocolServerAction.discard, resolver.getProtocolTolerance("1.0").getServerAction());
		// 2.0 has no entry and no default is set, so accept applies.
		assertEquals(ProtocolServerAction.accept, resolver.getProtocolTolerance("2.0").getServerAction());
		// With only a default of discard, a version that is not named gets discard.
		assertEquals(ProtocolServerAction.discard, resolver("driven.protocol.tolerance.default", "discard").getProtocolTolerance("2.0").getServerAction());
	}

	@Test(expected = ProtocolToleranceResolutionException.class) public void missingVersionFails() throws ProtocolToleranceResolutionException
	{
		resolver().getProtocolTolerance(null);
	}

	@Test(expected = ProtocolToleranceResolutionException.class) public void settingThatNamesNoActionFails() throws ProtocolToleranceResolutionException
	{
		// drop names no ProtocolServerAction constant, so valueOf fails and the resolver throws
		// its own exception instead.
		resolver("driven.protocol.tolerance.1.0", "drop").getProtocolTolerance("1.0");
	}
}
