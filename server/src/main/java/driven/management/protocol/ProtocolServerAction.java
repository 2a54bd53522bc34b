package driven.management.protocol;

/**
 * What the server does with items of a plugin version.
 */
public enum ProtocolServerAction
{
	accept,
	discard
}
