package driven.management.rest;

import java.util.Map;

/**
 * One document sent by an agent for the bulk upload, read from JSON.
 */
public class PutItem
{
	private String type;

	private String key;

	/** the document */
	private Map<String, Object> value;

	/** the client's key for this item, answered back once it is processed */
	private String mapKey;

	private String pluginVersion;

	private String apiKey;

	public String getType()
	{
		return type;
	}

	public String getKey()
	{
		return key;
	}

	public Map<String, Object> getValue()
	{
		return value;
	}

	public String getMapKey()
	{
		return mapKey;
	}

	public String getPluginVersion()
	{
		return pluginVersion;
	}

	public String getApiKey()
	{
		return apiKey;
	}

	public boolean isApp()
	{
		return "app".equals(type);
	}
}
