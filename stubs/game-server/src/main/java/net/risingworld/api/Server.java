// Stand-in for the game server's static API: only the members the plug-in calls. What the plug-in
// makes the server do is printed through ExampleHost.
package net.risingworld.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.risingworld.api.events.Listener;
import net.risingworld.api.objects.Player;

public final class Server {
    static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    static final Map<String, Player> players = new ConcurrentHashMap<>();
    static final Map<String, Boolean> admins = new ConcurrentHashMap<>();
    static final Map<Long, String> uids = new ConcurrentHashMap<>();
    static final int MAX_PLAYERS = 64;
    static ExampleHost host;

    private Server() {
    }

    public static int getPlayerCount() {
        return players.size();
    }

    /** The number of player slots of the server. */
    public static int getTotalPlayerCount() {
        return MAX_PLAYERS;
    }

    public static Collection<Player> getAllPlayers() {
        return new ArrayList<>(players.values());
    }

    public static Player getPlayerByName(String name) {
        return name == null ? null : players.get(name.toLowerCase());
    }

    public static boolean isPlayerAdmin(String name) {
        return admins.getOrDefault(name.toLowerCase(), false);
    }

    public static void broadcastTextMessage(String text) {
        ExampleHost.print("[broadcast] " + text);
    }

    /** Runs a console command on the host's console thread, after the caller has returned. */
    public static void sendInputCommand(String command) {
        ExampleHost.print("[console] " + command);
        if (host != null) {
            host.submit(command);
        }
    }

    /** Bans the player with that UID for some minutes (-1: for good) and kicks them if online. */
    public static void banPlayer(long uid, String reason, int minutes) {
        ExampleHost.print("[ban] uid " + uid + (minutes > 0 ? " for " + minutes + " minutes" : " permanently")
                + ": " + reason);
        for (Player player : players.values()) {
            if (player.getUID() == uid) {
                player.kick(reason);
            }
        }
    }

    public static void unbanPlayer(long uid) {
        ExampleHost.print("[unban] uid " + uid);
    }
}
