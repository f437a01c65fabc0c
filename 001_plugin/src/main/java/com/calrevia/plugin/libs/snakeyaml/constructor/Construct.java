package com.calrevia.plugin.libs.snakeyaml.constructor;

import com.calrevia.plugin.libs.snakeyaml.nodes.Node;

// Interface representing a construct for parsing nodes
public interface Construct {
    /**
     * construct returns the object for a node; construct2ndStep receives the node with an existing
     * object.
     */
    Object construct(Node node);
    void construct2ndStep(Node node, Object object);
}
