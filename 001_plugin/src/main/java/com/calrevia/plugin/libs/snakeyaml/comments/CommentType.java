/*
 * Kinds of YAML comment: blank lines, whole-line block comments, and trailing in-line comments.
 */
package com.calrevia.plugin.libs.snakeyaml.comments;

public enum CommentType {
    BLANK_LINE, BLOCK, IN_LINE;
}
