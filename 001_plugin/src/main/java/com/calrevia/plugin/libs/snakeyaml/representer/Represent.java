/*
 * Single-method contract turning an arbitrary data object into a Node.
 */
package com.calrevia.plugin.libs.snakeyaml.representer;

import com.calrevia.plugin.libs.snakeyaml.nodes.Node;

public interface Represent {
    Node representData(Object data);
}
