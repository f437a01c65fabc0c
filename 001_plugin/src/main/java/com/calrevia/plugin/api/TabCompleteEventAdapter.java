/*
 * Tab-complete event view whose suggestion list a listener can read or replace.
 */
package com.calrevia.plugin.api;

import java.util.List;

public interface TabCompleteEventAdapter extends EventAdapter {
    SenderAdapter getSender();
    List<String> getSuggestions();
    void setSuggestions(List<String> suggestions);
}
