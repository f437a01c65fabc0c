/*
 * Token source contract: check, peek or consume the next Token, or reset the document index.
 */
package com.calrevia.plugin.libs.snakeyaml.scanner;

import com.calrevia.plugin.libs.snakeyaml.tokens.Token;

public interface Scanner {
    boolean checkToken(Token.ID... choices);
    Token peekToken();
    Token getToken();
    void resetDocumentIndex();
}
