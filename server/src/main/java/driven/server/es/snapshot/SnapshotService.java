package driven.server.es.snapshot;

/**
 * Takes snapshots of the Elasticsearch indices.
 */
public class SnapshotService
{
}
