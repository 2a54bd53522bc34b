package driven.server.management;

/**
 * Whether the server is running, that is ready to serve requests.
 */
public class ServerStatusManager
{
	private volatile boolean running;

	public boolean isRunning()
	{
		return running;
	}

	public void setRunning(boolean running)
	{
		this.running = running;
	}
}
