/*
 * Checks that an overriding visitor receives the very node and context it was called with. It also
 * checks that the callbacks left to the base classes accept their arguments without reaching the
 * override.
 */
package driven.search.visitor;

import static org.junit.Assert.assertSame;

import driven.search.ast.RequestNode;
import driven.search.ast.RootSearchNode;
import driven.search.ast.SearchNode;

import org.junit.Test;

public class SearchNodeVisitorTest {

    @Test
    public void overrideReceivesNodeAndContextAndBaseCallbacksIgnoreTheirs() {
        // Records the arguments so their identity can be asserted after all three calls.
        final Object[] seen = new Object[2];
        SearchNodeVisitor visitor = new SearchNodeVisitor() {
            @Override
            public void searchNode(SearchNode searchNode, VisitorContext visitorContext) {
                seen[0] = searchNode;
                seen[1] = visitorContext;
            }
        };
        SearchNode node = new SearchNode();
        VisitorContext context = new VisitorContext();

        visitor.searchNode(node, context);
        // rootSearchNode is not overridden; had it forwarded to searchNode, seen would hold the
        // root node and the asserts would fail.
        visitor.rootSearchNode(new RootSearchNode(), new VisitorContext());
        new RequestNodeVisitor().requestNode(new RequestNode(), context);

        assertSame(node, seen[0]);
        assertSame(context, seen[1]);
    }
}
