/*
 * Checks that the handler pairs each bulk item response with the put item at the same position and
 * returns the mapKeys of the items that succeeded, in order.
 */
package driven.server.es.bulk;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import driven.common.es.client.DrivenBulkResponse;
import driven.management.rest.PutItem;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexResponse;
import org.junit.Test;

public class ESClientLoggingResultsHandlerTest
{
	@Test public void failuresArePairedWithTheItemsByPosition() throws IOException
	{
		List<PutItem> putItems = Arrays.asList(new ObjectMapper().readValue("[{\"type\":\"flow\",\"key\":\"a\",\"mapKey\":\"ka\"},{\"type\":\"flow\",\"key\":\"b\",\"mapKey\":\"kb\"},{\"type\":\"flow\",\"key\":\"c\",\"mapKey\":\"kc\"}]", PutItem[].class));
		// Positions 0 and 2 succeed and position 1 fails, so b's mapKey is dropped and ka, kc
		// remain.
		BulkItemResponse[] items = {
				new BulkItemResponse(0, "index", new IndexResponse("driven", "flow", "a", 1, true)),
				new BulkItemResponse(1, "index", new BulkItemResponse.Failure("driven", "flow", "b", new IllegalArgumentException("bad"))),
				new BulkItemResponse(2, "index", new IndexResponse("driven", "flow", "c", 1, true)) };

		// The 1 passed to BulkResponse is its took time in milliseconds; the test checks only the
		// outcomes.
		List<String> succeeded = new ESClientLoggingResultsHandler().processResults(putItems, new DrivenBulkResponse(new BulkResponse(items, 1), Collections.<PutItem>emptyList()));

		assertEquals(Arrays.asList("ka", "kc"), succeeded);
	}
}
