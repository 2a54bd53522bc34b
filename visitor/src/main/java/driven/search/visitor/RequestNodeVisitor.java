/*
 * Visitor hook for a request node; its default body does nothing.
 */
package driven.search.visitor;

import driven.search.ast.RequestNode;

public class RequestNodeVisitor {

    public void requestNode(RequestNode requestNode, VisitorContext visitorContext) { }

}
