package driven.common.es.index;

/**
 * Manages the Elasticsearch indices.
 */
public class IndexManager
{
}
