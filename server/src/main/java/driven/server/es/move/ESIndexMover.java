/*
 * Writes a list of put items as one bulk request through ESCascadingBulkClient, then matches each
 * bulk item response to its put item by position. The result carries each item's map key and
 * whether its write failed.
 */
package driven.server.es.move;

import com.google.inject.Inject;

import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingBulkClient;
import driven.management.rest.PutItem;
import driven.server.es.move.ESBulkMoveResult.MoveResult;
import driven.server.es.move.ESBulkMoveResult.MoveStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.bulk.BulkItemResponse;

/**
 * Writes the documents of put items into the bulk client's index.
 */
public class ESIndexMover
{
	private final ESClientProvider esClientProvider;

	@Inject public ESIndexMover(ESClientProvider esClientProvider)
	{
		this.esClientProvider = esClientProvider;
	}

	public ESBulkMoveResult move(List<PutItem> putItems) throws IOException
	{
		// The client is built without force consistency, so the bulk does not refresh the index. A
		// bulk refused as a whole, such as an item missing type or value, throws here.
		BulkItemResponse[] responses = new ESCascadingBulkClient(esClientProvider).put(putItems).getBulkResponse().getItems();
		List<MoveResult> moveResults = new ArrayList<>(putItems.size());
		// ES answers one item for each request item, in the same order.
		for (int i = 0; i < responses.length; i++)
			moveResults.add(new MoveResult(putItems.get(i).getMapKey(), responses[i].isFailed() ? MoveStatus.FAILED : MoveStatus.SUCCESS));
		// Example: map keys "a" and "b", with the second write failed, give [a SUCCESS, b FAILED],
		// and hasFailures is true.
		return new ESBulkMoveResult(moveResults);
	}
}
