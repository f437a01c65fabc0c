/*
 * Implements the /llm admin command (alias lobbylimbomanager). After a permission check it prints
 * usage when given no arguments and, for the case-insensitive subcommand reload, asks the shared
 * PluginBootstrap to reload its configuration.
 */
package com.calrevia.plugin.command;

import com.calrevia.plugin.api.CommandAdapter;
import com.calrevia.plugin.api.SenderAdapter;
import com.calrevia.plugin.bootstrap.PluginBootstrap;

public class AdminCommand implements CommandAdapter {
    
    private final PluginBootstrap bootstrap;
    
    public AdminCommand(PluginBootstrap bootstrap) {
        this.bootstrap = bootstrap;
    }
    
    @Override
    public String getName() {
        return "llm";
    }
    
    @Override
    public String[] getAliases() {
        return new String[]{"lobbylimbomanager"};
    }
    
    @Override
    public String getPermission() {
        return "lobbylimbomanager.admin";
    }
    
    @Override
    public boolean hasPermission(SenderAdapter sender) {
        return sender.hasPermission(getPermission());
    }
    
    @Override
    public void execute(SenderAdapter sender, String[] args) {
        // execute itself rejects senders lacking lobbylimbomanager.admin, whatever the caller
        // checked beforehand.
        if (!hasPermission(sender)) {
            sender.sendMessage("&cYou do not have permission to use this command.");
            return;
        }
        
        if (args.length == 0) {
            sender.sendMessage("&eLobbyLimboManager Admin Commands:");
            sender.sendMessage("&e/llm reload &7- Reload the configuration");
            return;
        }
        
        String sub = args[0].toLowerCase();
        
        if (sub.equals("reload")) {
            bootstrap.reload();
            // The success message is sent only after reload returns; if reload throws, the
            // exception reaches the caller and no message is sent.
            sender.sendMessage("&aLobbyLimboManager configuration reloaded successfully.");
        } else {
            sender.sendMessage("&cUnknown subcommand. Use /llm for help.");
        }
    }
}
