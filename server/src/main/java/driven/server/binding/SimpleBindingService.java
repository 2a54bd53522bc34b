package driven.server.binding;

import driven.common.util.logging.DrivenLogger;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the bindings in memory: app key to api key and index.
 */
public class SimpleBindingService implements BindingService
{
	private final Map<String, Map.Entry<String, String>> bindings = new ConcurrentHashMap<>();

	@Override public void bind(String key, String apiKey, String index)
	{
		bindings.put(key, new SimpleImmutableEntry<>(apiKey, index));
		DrivenLogger.LOG.info("bound app key: {}, api key: {}, index: {}", key, apiKey, index);
	}
}
