package driven.server.es;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.server.management.ServerStatusManager;

/**
 * Waits for the Elasticsearch cluster to be yellow, then marks the server running.
 */
public class ESInitializer
{
	@Inject public ESInitializer(ESClientProvider esClientProvider, ServerStatusManager serverStatusManager)
	{
		esClientProvider.getClient().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
		serverStatusManager.setRunning(true);
	}
}
