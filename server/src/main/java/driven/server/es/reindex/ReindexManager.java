package driven.server.es.reindex;

/**
 * Reindexes the Elasticsearch indices.
 */
public class ReindexManager
{
}
