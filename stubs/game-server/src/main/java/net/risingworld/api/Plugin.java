// Stand-in for the game server's plug-in base class: only the members the plug-in calls, and the
// path that ExampleHost sets before it calls onEnable.
package net.risingworld.api;

import net.risingworld.api.events.Listener;

public abstract class Plugin {
    String path;

    public abstract void onEnable();

    public abstract void onDisable();

    /** The folder the host loaded this plug-in from; null for a plug-in the host did not load. */
    public String getPath() {
        return path;
    }

    /** Lets the server hand game events to the listener's @EventMethod methods. */
    public void registerEventListener(Listener listener) {
        Server.listeners.add(listener);
    }
}
