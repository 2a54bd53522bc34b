package driven.server.util;

/**
 * Provides the protocol configuration.
 */
public class ProtocolConfigProviderProvider
{
}
