package driven.server.es;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.client.ESClientProvider;

import org.elasticsearch.client.Client;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Starts the embedded Elasticsearch node, a local node in this JVM, with its home in driven.es.home.
 */
public class ESServer implements ESClientProvider
{
	private final Node node;

	@Inject public ESServer(DrivenProps drivenProps)
	{
		Settings settings = Settings.settingsBuilder().put("path.home", drivenProps.getProperty("driven.es.home", "driven-es")).build();
		node = NodeBuilder.nodeBuilder().local(true).settings(settings).node();
	}

	@Override public Client getClient()
	{
		return node.client();
	}
}
