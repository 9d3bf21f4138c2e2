// Stand-in for the game server's shutdown event, sent before the plug-ins are disabled.
package net.risingworld.api.events.general;

public class ShutdownEvent {
}
