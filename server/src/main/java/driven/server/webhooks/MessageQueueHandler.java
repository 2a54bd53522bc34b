package driven.server.webhooks;

/**
 * Sends webhook messages from a queue.
 */
public class MessageQueueHandler
{
}
