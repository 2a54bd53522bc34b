package driven.server.util;

/**
 * Provides the visibility configuration.
 */
public class VisibilityConfigProvider
{
}
