package driven.common;

/**
 * The server's settings.
 */
public interface DrivenProps
{
	/** whether a bulk insert refreshes the index before it returns */
	boolean blockOnBulkInsert();

	/** the named setting, or the default when it is not set */
	String getProperty(String name, String defaultValue);
}
