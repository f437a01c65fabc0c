package com.calrevia.plugin.libs.snakeyaml.external.com.google.gdata.util.common.base;

/**
 * Interface for escaping string data.
 */
public interface Escaper {
  /**
   * Two forms: one takes and returns a String, one takes and returns an Appendable.
   */
  String escape(String string);
  Appendable escape(Appendable out);
}
