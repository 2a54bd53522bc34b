/*
 * Reports health by asking the Elasticsearch cluster, through the injected client provider, for
 * its health status and waiting for the answer. Only a red status counts as unhealthy, so yellow
 * passes.
 */
package driven.server.management;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;

import org.elasticsearch.cluster.health.ClusterHealthStatus;

/**
 * The server is healthy while its Elasticsearch cluster is not red.
 */
public class ServerHealthReporter
{
	private final ESClientProvider esClientProvider;

	@Inject public ServerHealthReporter(ESClientProvider esClientProvider)
	{
		this.esClientProvider = esClientProvider;
	}

	public boolean isHealthy()
	{
		return esClientProvider.getClient().admin().cluster().prepareHealth().get().getStatus() != ClusterHealthStatus.RED;
	}
}
