/*
 * Four lowercase constants classifying nodes: scalar, sequence, mapping and anchor.
 */
package com.calrevia.plugin.libs.snakeyaml.nodes;

public enum NodeId {
    scalar, sequence, mapping, anchor
}
