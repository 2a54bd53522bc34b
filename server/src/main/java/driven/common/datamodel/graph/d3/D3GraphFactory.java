package driven.common.datamodel.graph.d3;

import driven.common.datamodel.graph.GraphFormatFactory;

/**
 * The D3 graph format.
 */
public class D3GraphFactory implements GraphFormatFactory
{
}
