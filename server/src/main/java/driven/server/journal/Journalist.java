package driven.server.journal;

import driven.management.rest.PutItem;

import java.util.List;

/**
 * Keeps a journal of the put items received.
 */
public interface Journalist
{
	void journal(List<PutItem> putItems);
}
