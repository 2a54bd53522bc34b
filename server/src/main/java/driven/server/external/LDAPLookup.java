package driven.server.external;

/**
 * Looks users up in LDAP.
 */
public class LDAPLookup
{
}
