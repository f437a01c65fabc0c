/*
 * Chat event view that exposes the sender and a message text listeners can replace.
 */
package com.calrevia.plugin.api;

public interface ChatEventAdapter extends EventAdapter {
    SenderAdapter getSender();
    String getMessage();
    void setMessage(String message);
}
