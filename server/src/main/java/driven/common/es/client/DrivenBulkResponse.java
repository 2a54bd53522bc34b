package driven.common.es.client;

import driven.management.rest.PutItem;

import java.util.List;

import org.elasticsearch.action.bulk.BulkResponse;

/**
 * An Elasticsearch bulk response, with the put items that are to be moved to another index.
 */
public class DrivenBulkResponse
{
	private final BulkResponse bulkResponse;

	private final List<PutItem> putItemsToMove;

	public DrivenBulkResponse(BulkResponse bulkResponse, List<PutItem> putItemsToMove)
	{
		this.bulkResponse = bulkResponse;
		this.putItemsToMove = putItemsToMove;
	}

	public BulkResponse getBulkResponse()
	{
		return bulkResponse;
	}

	public boolean hasPutItemsToMove()
	{
		return !putItemsToMove.isEmpty();
	}

	public List<PutItem> getPutItemsToMove()
	{
		return putItemsToMove;
	}
}
