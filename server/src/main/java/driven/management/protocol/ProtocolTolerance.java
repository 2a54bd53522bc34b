package driven.management.protocol;

/**
 * The server's tolerance of one plugin version.
 */
public class ProtocolTolerance
{
	private final ProtocolServerAction serverAction;

	public ProtocolTolerance(ProtocolServerAction serverAction)
	{
		this.serverAction = serverAction;
	}

	public ProtocolServerAction getServerAction()
	{
		return serverAction;
	}
}
