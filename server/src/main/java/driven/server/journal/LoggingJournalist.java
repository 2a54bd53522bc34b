package driven.server.journal;

import driven.common.util.logging.DrivenLogger;
import driven.management.rest.PutItem;

import java.util.List;

/**
 * Writes the journal to the log, a line for each put item.
 */
public class LoggingJournalist implements Journalist
{
	@Override public void journal(List<PutItem> putItems)
	{
		for (PutItem putItem : putItems)
			DrivenLogger.LOG.info("journal type: {}, key: {}, map key: {}", putItem.getType(), putItem.getKey(), putItem.getMapKey());
	}
}
