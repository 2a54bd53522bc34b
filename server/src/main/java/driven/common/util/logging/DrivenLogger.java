/*
 * Holds one shared SLF4J logger, named "driven", for server classes.
 */
package driven.common.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DrivenLogger
{
	public static final Logger LOG = LoggerFactory.getLogger("driven");
}
