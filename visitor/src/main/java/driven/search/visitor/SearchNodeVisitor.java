/*
 * Visitor hooks for search and root search nodes; both bodies do nothing by default.
 */
package driven.search.visitor;

import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;

public class SearchNodeVisitor {

    public void searchNode(SearchNode searchNode, VisitorContext visitorContext) {}

    public void rootSearchNode(RootSearchNode rootSearchNode, VisitorContext visitorContext) { }

}
