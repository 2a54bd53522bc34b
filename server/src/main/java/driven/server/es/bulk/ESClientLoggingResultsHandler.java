/*
 * Handles bulk insert results by logging each failed item and any whole-call exception, with no
 * periodic work.
 */
package driven.server.es.bulk;

import driven.common.es.client.DrivenBulkResponse;
import driven.common.util.logging.DrivenLogger;
import driven.management.rest.PutItem;

import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.rest.RestStatus;

public class ESClientLoggingResultsHandler implements ESBulkResultsHandler
{

	@Override public List<String> processResults(List<PutItem> putItems, DrivenBulkResponse resp)
	{
		List<String> resultSuccess = new ArrayList<>(putItems.size());
		// Response items are paired with putItems by position, so the response must list items in
		// request order; e.g. for three items where the second failed, the map keys of the first
		// and third are returned.
		int curPos = 0;
		for (BulkItemResponse current : resp.getBulkResponse().getItems())
		{
			PutItem putItem = putItems.get(curPos);

			if (current.isFailed())
			{
				RestStatus restStatus = current.getFailure().getStatus();
				// The error line leaves out the item value; the value is logged only at debug
				// level.
				DrivenLogger.LOG.error("es bulk item put failure {}, response: {}, writing item type: {}, key: {}", current.getFailureMessage(), restStatus.name(), putItem.getType(), putItem.getKey());
				DrivenLogger.LOG.debug("es bulk item put failure {}, response: {}, writing item type: {}, key: {}, value: {}", current.getFailureMessage(), restStatus.name(), putItem.getType(), putItem.getKey(), putItem.getValue());

			}
			else
				resultSuccess.add(putItem.getMapKey());

			curPos++;
		}

		return resultSuccess;

	}

	@Override public void handleOverallFailure(List<PutItem> putItems, Exception e)
	{

		DrivenLogger.LOG.error("general failure on put() call", e);

	}

	@Override public boolean hasRunnableAction()
	{
		// False tells BulkManager not to schedule runTask, which does nothing.
		return false;
	}

	@Override public void runTask()
	{

	}

}
