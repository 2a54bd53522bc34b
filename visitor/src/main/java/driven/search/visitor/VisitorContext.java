package driven.search.visitor;

/**
 * The context handed to each visitor callback along with the node.
 */
public class VisitorContext {
}
