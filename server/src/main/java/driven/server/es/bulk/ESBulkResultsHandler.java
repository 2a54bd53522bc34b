package driven.server.es.bulk;

import driven.common.es.client.DrivenBulkResponse;
import driven.management.rest.PutItem;

import java.util.List;

/**
 * Lets BulkManager react to bulk insert outcomes. runTask is scheduled only when hasRunnableAction
 * returns true.
 */
public interface ESBulkResultsHandler
{

	/** collect the results that were successfully inserted */
	List<String> processResults(List<PutItem> putItems, DrivenBulkResponse bulkResp);

	/** handle an exception that was thrown during put */
	void handleOverallFailure(List<PutItem> putItems, Exception e);

	/** determine if the handler contains runnable code */
	boolean hasRunnableAction();

	/** run the handler's periodic task */
	void runTask();

}
