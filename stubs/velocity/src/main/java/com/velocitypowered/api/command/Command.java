// Stand-in for the Velocity API type of this name (Velocity is not served); written from the calls of 001_plugin.
package com.velocitypowered.api.command;

public interface Command {
}
