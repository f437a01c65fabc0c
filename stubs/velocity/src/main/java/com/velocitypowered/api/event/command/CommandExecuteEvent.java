// Stand-in for the Velocity API type of this name (Velocity is not served); written from the calls of 001_plugin.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.command.CommandSource;

public final class CommandExecuteEvent {
    private final CommandSource commandSource;

    public CommandExecuteEvent(CommandSource commandSource) {
        this.commandSource = commandSource;
    }

    public CommandSource getCommandSource() {
        return commandSource;
    }
}
