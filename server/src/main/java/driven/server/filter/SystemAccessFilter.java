package driven.server.filter;

/**
 * Lets only requests from this machine into /system; the same rule as ReindexAccessFilter.
 */
public class SystemAccessFilter extends ReindexAccessFilter
{
}
