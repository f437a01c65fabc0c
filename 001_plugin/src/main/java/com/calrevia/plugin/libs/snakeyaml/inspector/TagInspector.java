/*
 * Single-method check deciding whether a given global Tag is permitted.
 */
package com.calrevia.plugin.libs.snakeyaml.inspector;

import com.calrevia.plugin.libs.snakeyaml.nodes.Tag;

public interface TagInspector {
  boolean isGlobalTagAllowed(Tag tag);
}
