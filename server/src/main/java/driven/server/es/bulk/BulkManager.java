/*
 * Sends batches of PutItems to Elasticsearch through a new cascading bulk client per call and
 * reports item-level and whole-call failures to an ESBulkResultsHandler. The handler is fixed to
 * ESClientLoggingResultsHandler; a single-thread executor for its periodic task exists only if the
 * handler reports a runnable action.
 */
package driven.server.es.bulk;

import com.google.inject.Inject;

import driven.common.DrivenProps;
import driven.common.es.client.DrivenBulkResponse;
import driven.common.es.client.ESClientProvider;
import driven.common.es.client.core.ESCascadingBulkClient;
import driven.management.rest.PutItem;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BulkManager
{
	private final ESClientProvider esClientProvider;

	private final ESBulkResultsHandler esBulkResultsHandler;

	private final DrivenProps drivenProps;

	private ScheduledThreadPoolExecutor scheduledThreadPoolExecutor;

	@Inject public BulkManager(DrivenProps drivenProps, ESClientProvider esClientProvider)
	{

		this.drivenProps = drivenProps;
		this.esClientProvider = esClientProvider;

		esBulkResultsHandler = new ESClientLoggingResultsHandler();

		// ESClientLoggingResultsHandler returns false, so no executor is created and the field
		// stays null; otherwise the task would first run after 5 s, then every 1 s.
		if (esBulkResultsHandler.hasRunnableAction())
		{
			scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1);
			scheduledThreadPoolExecutor.scheduleAtFixedRate(new BulkHandlingThread(esBulkResultsHandler), 5000, 1000, TimeUnit.MILLISECONDS);
		}

	}

	protected ESCascadingBulkClient getBulkClient()
	{
		// Forced consistency follows blockOnBulkInsert from the properties.
		return new ESCascadingBulkClient(esClientProvider).setForceConsistency(drivenProps.blockOnBulkInsert());
	}

	public DrivenBulkResponse put(List<PutItem> putItems) throws Exception
	{
		// An empty batch returns null without contacting the cluster; callers must also handle
		// null when the client returns none.
		if (putItems.size() == 0)
			return null;

		DrivenBulkResponse response;
		try
		{
			response = getBulkClient().put(putItems);

			if (response != null && response.getBulkResponse().hasFailures())
				esBulkResultsHandler.processResults(putItems, response);

		}
		catch (Exception e)
		{
			// The handler is notified before the exception is rethrown.
			esBulkResultsHandler.handleOverallFailure(putItems, e);
			throw e;

		}

		return response;

	}
}
