package driven.search.ast;

/**
 * The search node at the root of the search syntax tree.
 */
public class RootSearchNode extends SearchNode {
}
