// Stand-in for the Velocity API type of this name (Velocity is not served); written from the calls of 001_plugin.
package com.velocitypowered.api.proxy.messages;

/**
 * A channel named "namespace:name".
 */
public final class MinecraftChannelIdentifier implements ChannelIdentifier {
    private final String id;

    private MinecraftChannelIdentifier(String id) {
        this.id = id;
    }

    public static MinecraftChannelIdentifier from(String identifier) {
        int colon = identifier.indexOf(':');
        if (colon <= 0 || colon == identifier.length() - 1) {
            throw new IllegalArgumentException("Identifier must be namespace:name, got " + identifier);
        }
        return new MinecraftChannelIdentifier(identifier);
    }

    @Override
    public String toString() {
        return id;
    }
}
