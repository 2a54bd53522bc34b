package driven.server.util;

/**
 * Checks for server updates.
 */
public class Update
{
}
