/*
 * Command contract for the proxy; the default hasPermission lets every sender through when
 * getPermission returns null, and otherwise asks the sender.
 */
package com.calrevia.plugin.api;

public interface CommandAdapter {
    String getName();
    String[] getAliases();
    String getPermission();
    void execute(SenderAdapter sender, String[] args);
    
    default boolean hasPermission(SenderAdapter sender) {
        String perm = getPermission();
        return perm == null || sender.hasPermission(perm);
    }
}
