// Stand-in for the game server's listener marker: objects whose @EventMethod methods get events.
package net.risingworld.api.events;

public interface Listener {
}
