/*
 * TagInspector that refuses every global tag, returning false whatever Tag is given.
 */
package com.calrevia.plugin.libs.snakeyaml.inspector;

import com.calrevia.plugin.libs.snakeyaml.nodes.Tag;

public final class UnTrustedTagInspector implements TagInspector {
  @Override
  public boolean isGlobalTagAllowed(Tag tag) {
    return false;
  }
}
