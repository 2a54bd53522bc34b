package driven.management.protocol;

/**
 * No protocol tolerance could be found for a plugin version.
 */
public class ProtocolToleranceResolutionException extends Exception
{
	public ProtocolToleranceResolutionException(String message)
	{
		super(message);
	}
}
