/*
 * Collects one move result per put item, each a map key with SUCCESS or FAILED, so a caller can
 * report back which items landed.
 */
package driven.server.es.move;

import java.util.List;

/**
 * The outcome of moving put items to another index, one result for each map key.
 */
public class ESBulkMoveResult
{
	public enum MoveStatus
	{
		SUCCESS,
		FAILED
	}

	public static class MoveResult
	{
		private final String mapKey;

		private final MoveStatus status;

		public MoveResult(String mapKey, MoveStatus status)
		{
			this.mapKey = mapKey;
			this.status = status;
		}

		public String getMapKey()
		{
			return mapKey;
		}

		public MoveStatus getStatus()
		{
			return status;
		}
	}

	private final List<MoveResult> esMoveResults;

	public ESBulkMoveResult(List<MoveResult> esMoveResults)
	{
		this.esMoveResults = esMoveResults;
	}

	/**
	 * Stops at the first result that is not SUCCESS; an empty list gives false.
	 */
	public boolean hasFailures()
	{
		for (MoveResult moveResult : esMoveResults)
			if (moveResult.getStatus() != MoveStatus.SUCCESS)
				return true;
		return false;
	}

	public List<MoveResult> getEsMoveResults()
	{
		return esMoveResults;
	}
}
