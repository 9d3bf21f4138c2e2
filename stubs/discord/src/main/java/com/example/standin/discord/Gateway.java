// Stand-in for Discord: the gateway (org.java_websocket server on 127.0.0.1). HELLO, IDENTIFY with the token check,
// READY and GUILD_CREATE from DiscordStandIn's state, heartbeats, presence updates, member chunks, RESUME, and the
// dispatch of events to every identified session.
package com.example.standin.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.example.standin.discord.DiscordStandIn.JSON;
import static com.example.standin.discord.DiscordStandIn.o;

final class Gateway extends WebSocketServer {
    /** One connection's state: sequence number and whether it identified. */
    private static final class Session { int seq; boolean identified; final String id = DiscordStandIn.snowflake(); }

    private final DiscordStandIn s;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception failure;

    Gateway(DiscordStandIn s, int port) throws Exception {
        super(new InetSocketAddress("127.0.0.1", port));
        this.s = s;
        setReuseAddr(true);
        setDaemon(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS) || failure != null) throw new IllegalStateException("gateway did not start", failure);
    }

    void close() {
        try { stop(1000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    boolean hasSession() {
        return getConnections().stream().anyMatch(Gateway::identified);
    }

    private static boolean identified(WebSocket c) {
        Session session = c.getAttachment();
        return c.isOpen() && session != null && session.identified;
    }

    /** Sends a dispatch to every identified session. */
    void dispatch(String type, ObjectNode d) {
        for (WebSocket c : getConnections()) if (identified(c)) send(c, type, d);
    }

    private void send(WebSocket c, String type, JsonNode d) {
        Session session = c.getAttachment();
        synchronized (session) { c.send(o("op", 0, "t", type, "s", ++session.seq, "d", d).toString()); }
    }

    @Override
    public void onStart() { started.countDown(); }

    @Override
    public void onOpen(WebSocket c, ClientHandshake handshake) {
        c.setAttachment(new Session());
        c.send(o("op", 10, "d", o("heartbeat_interval", 41250)).toString());
    }

    @Override
    public void onMessage(WebSocket c, String text) {
        try {
            JsonNode f = JSON.readTree(text), d = f.path("d");
            Session session = c.getAttachment();
            switch (f.path("op").asInt()) {
                case 1 -> c.send("{\"op\":11}");
                case 2, 6 -> {
                    if (!s.token.equals(d.path("token").asText())) {
                        DiscordStandIn.log("gateway: wrong token, closing 4004");
                        c.close(4004, "Authentication failed.");
                        return;
                    }
                    synchronized (s) {
                        // A resume takes the client's seq as given, ignores session_id and replays
                        // no missed events, unlike Discord, which replays events after that seq or
                        // answers an unknown session with INVALID_SESSION.
                        if (f.path("op").asInt() == 6) {
                            session.seq = d.path("seq").asInt();
                            send(c, "RESUMED", o());
                            DiscordStandIn.log("gateway: session resumed");
                        } else {
                            send(c, "READY", o("v", 10, "user", s.bot, "session_id", session.id,
                                    "guilds", List.of(o("id", s.guildId, "unavailable", true)),
                                    "resume_gateway_url", s.gatewayUrl(), "private_channels", List.of(),
                                    "relationships", List.of(), "presences", List.of(), "application", o("id", s.appId, "flags", 0)));
                            send(c, "GUILD_CREATE", s.guildJson());
                            DiscordStandIn.log("gateway: bot identified, READY and GUILD_CREATE sent");
                            if (d.has("presence")) s.setPresence(d.get("presence"));
                        }
                        session.identified = true;
                    }
                }
                case 3 -> s.setPresence(d);
                case 8 -> {
                    ObjectNode chunk;
                    synchronized (s) {
                        // All members come back in one chunk whatever query, limit or user_ids the
                        // request carries, unlike Discord, which filters by them.
                        chunk = o("guild_id", s.guildId, "members", s.members.values(), "chunk_index", 0,
                                "chunk_count", 1, "not_found", List.of());
                    }
                    if (d.has("nonce")) chunk.set("nonce", d.get("nonce"));
                    send(c, "GUILD_MEMBERS_CHUNK", chunk);
                }
                // An unknown op is only logged and the connection stays open, unlike Discord,
                // which closes it with 4001.
                default -> DiscordStandIn.log("gateway: op not served: " + text);
            }
        } catch (Exception e) {
            // A frame that fails to parse is only logged, where Discord closes with 4002.
            DiscordStandIn.log("gateway: bad frame " + text + ": " + e);
        }
    }

    @Override
    public void onClose(WebSocket c, int code, String reason, boolean remote) {
        DiscordStandIn.log("gateway: session closed " + code + (reason == null || reason.isEmpty() ? "" : " " + reason));
    }

    @Override
    public void onError(WebSocket c, Exception e) {
        if (c == null) { failure = e; started.countDown(); }
        else DiscordStandIn.log("gateway: error " + e);
    }
}
