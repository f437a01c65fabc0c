/*
 * Single-method contract producing the next anchor name for a given Node.
 */
package com.calrevia.plugin.libs.snakeyaml.serializer;

import com.calrevia.plugin.libs.snakeyaml.nodes.Node;

public interface AnchorGenerator {
    String nextAnchor(Node node);
}
