package driven.server;

import driven.common.DrivenProps;

/**
 * The server's settings, read from Java system properties: driven.port, driven.es.home,
 * driven.bulk.block and driven.protocol.tolerance.*.
 */
public class DrivenServerProps implements DrivenProps
{
	@Override public boolean blockOnBulkInsert()
	{
		return Boolean.parseBoolean(getProperty("driven.bulk.block", "false"));
	}

	@Override public String getProperty(String name, String defaultValue)
	{
		return System.getProperty(name, defaultValue);
	}
}
