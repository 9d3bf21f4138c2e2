// Stand-in for the game server's player chat event.
package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;

/**
 * Only holds the player and message, both fixed at construction.
 */
public class PlayerChatEvent {
    private final Player player;
    private final String message;

    public PlayerChatEvent(Player player, String message) {
        this.player = player;
        this.message = message;
    }

    public Player getPlayer() {
        return player;
    }

    public String getChatMessage() {
        return message;
    }
}
