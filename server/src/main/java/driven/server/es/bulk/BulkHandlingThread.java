/*
 * Runs a results handler's periodic task as a Runnable, logging its failures.
 */
package driven.server.es.bulk;

import driven.common.util.ThrowableUtil;
import driven.common.util.logging.DrivenLogger;

public class BulkHandlingThread implements Runnable
{
	private final ESBulkResultsHandler esBulkResultsHandler;

	public BulkHandlingThread(ESBulkResultsHandler esBulkResultsHandler)
	{
		this.esBulkResultsHandler = esBulkResultsHandler;
	}

	@Override public void run()
	{
		// A task that throws stops a fixed-rate schedule, so failures are caught and logged here.
		try
		{
			esBulkResultsHandler.runTask();
		}
		catch (Throwable t)
		{
			ThrowableUtil.propagateIfVME(t);
			DrivenLogger.LOG.error("error with bulk handling ", t);
		}
	}
}
