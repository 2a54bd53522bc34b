package driven.common.es.client.core;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESClientProvider;
import driven.management.rest.PutItem;

import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.index.IndexRequest;

/**
 * Writes put items to Elasticsearch in one bulk request: each item is a document of the index
 * "driven", with the item's type as ES type, its key as id and its value as source.
 */
public class ESCascadingBulkClient
{
	public static final String INDEX = "driven";

	private final ESClientProvider esClientProvider;

	private boolean forceConsistency;

	public ESCascadingBulkClient(ESClientProvider esClientProvider)
	{
		this.esClientProvider = esClientProvider;
	}

	/** with force consistency the index is refreshed with the bulk, so its documents are searchable at once */
	public ESCascadingBulkClient setForceConsistency(boolean forceConsistency)
	{
		this.forceConsistency = forceConsistency;
		return this;
	}

	/**
	 * An item without type or value makes ES refuse the whole bulk with an
	 * ActionRequestValidationException, which reaches the caller as it is.
	 */
	public DrivenBulkResponse put(List<PutItem> putItems)
	{
		BulkRequestBuilder bulkRequest = esClientProvider.getClient().prepareBulk().setRefresh(forceConsistency);
		for (PutItem putItem : putItems)
		{
			IndexRequest indexRequest = new IndexRequest(INDEX, putItem.getType(), putItem.getKey());
			if (putItem.getValue() != null)
				indexRequest.source(putItem.getValue());
			bulkRequest.add(indexRequest);
		}
		// No rule here asks for a move to another index.
		return new DrivenBulkResponse(bulkRequest.get(), Collections.<PutItem>emptyList());
	}
}
