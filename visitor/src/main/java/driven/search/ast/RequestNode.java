package driven.search.ast;

/**
 * A request node of the search syntax tree; the visitors take it as a parameter.
 */
public class RequestNode {
}
