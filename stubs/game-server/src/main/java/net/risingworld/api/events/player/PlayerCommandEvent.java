// Stand-in for the game server's player command event (a chat line starting with "/").
package net.risingworld.api.events.player;

import net.risingworld.api.objects.Player;

public class PlayerCommandEvent {
    private final Player player;

    public PlayerCommandEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
