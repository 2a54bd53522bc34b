package driven.search.ast;

/**
 * A search node of the search syntax tree; the visitors take it as a parameter.
 */
public class SearchNode {
}
