package driven.common.datamodel.graph;

/**
 * Builds graphs in one output format.
 */
public interface GraphFormatFactory
{
}
