// Stand-in for the game server's player object: only the members the plug-in calls. What the
// plug-in does to a player is printed through ExampleHost.
package net.risingworld.api.objects;

import net.risingworld.api.ExampleHost;
import net.risingworld.api.Server;
import net.risingworld.api.utils.Vector3f;

public class Player {
    private final String name;
    private final long uid;
    private final long connectionTime = System.currentTimeMillis();
    private volatile boolean admin;
    private volatile Vector3f position = new Vector3f(0, 0, 0);

    public Player(String name, long uid, boolean admin) {
        this.name = name;
        this.uid = uid;
        this.admin = admin;
    }

    public String getName() {
        return name;
    }

    public Long getUID() {
        return uid;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
        ExampleHost.print("[admin] " + name + (admin ? " is now an admin" : " is no longer an admin"));
    }

    /** When the player connected, in milliseconds since the epoch. */
    public long getConnectionTime() {
        return connectionTime;
    }

    public void sendTextMessage(String text) {
        ExampleHost.print("[to " + name + "] " + text);
    }

    public Vector3f getPosition() {
        return position;
    }

    public void setPosition(Vector3f position) {
        this.position = position;
        ExampleHost.print("[position] " + name + " at " + position);
    }

    public void setPosition(float x, float y, float z) {
        setPosition(new Vector3f(x, y, z));
    }

    /** Disconnects the player; the disconnect event follows on the host's console thread. */
    public void kick(String reason) {
        ExampleHost.print("[kick] " + name + ": " + reason);
        Server.sendInputCommand("disconnect " + name);
    }
}
