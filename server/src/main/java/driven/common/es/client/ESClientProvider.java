package driven.common.es.client;

import org.elasticsearch.client.Client;

/**
 * Hands out the Elasticsearch client.
 */
public interface ESClientProvider
{
	Client getClient();
}
