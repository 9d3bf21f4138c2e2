// Stand-in for Discord: the REST routes (base /api/v10/) that JDA calls, served from DiscordStandIn's state with
// the JDK HttpServer on 127.0.0.1. Routes it does not serve are printed and answered with 404.
package com.example.standin.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.stream.Collectors;

import static com.example.standin.discord.DiscordStandIn.JSON;
import static com.example.standin.discord.DiscordStandIn.o;

final class Rest {
    private static final String BASE = "/api/v10/";
    private record Reply(int status, Object body) {}
    private static final Reply NO_CONTENT = new Reply(204, null);

    private final DiscordStandIn s;
    private final HttpServer server;

    Rest(DiscordStandIn s, int port) throws IOException {
        this.s = s;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    int port() { return server.getAddress().getPort(); }

    void close() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().substring(BASE.length());
        Reply reply;
        byte[] out = null;
        try {
            String[] p = path.split("/");
            byte[] raw = ex.getRequestBody().readAllBytes();
            JsonNode body = raw.length == 0 ? JSON.createObjectNode() : JSON.readTree(raw);
            boolean tokenInUrl = p[0].equals("webhooks") || p[0].equals("interactions");
            if (!tokenInUrl && !("Bot " + s.token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                DiscordStandIn.log("REST refused a wrong token: " + method + " " + path);
                reply = error(401, 0, "401: Unauthorized");
            } else {
                synchronized (s) {
                    reply = route(method, p, query(ex.getRequestURI().getRawQuery()), body);
                    if (reply != null && reply.body != null) out = JSON.writeValueAsBytes(reply.body);
                }
                if (reply == null) {
                    DiscordStandIn.log("REST route not served: " + method + " " + path);
                    reply = error(404, 0, "404: Not Found");
                }
            }
        } catch (Exception e) {
            DiscordStandIn.log("REST " + method + " " + path + " failed: " + e);
            reply = error(500, 0, String.valueOf(e));
        }
        if (out == null) out = reply.body == null ? new byte[0] : JSON.writeValueAsBytes(reply.body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // Replies carry only a Content-Type header, with none of the X-RateLimit headers that
        // Discord sends with its responses.
        ex.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    /**
     * No route here checks the bot's permissions, so nothing ever gets 403 in this stub, unlike
     * Discord, which refuses a bot that lacks a permission with 403 and code 50013.
     */
    private Reply route(String m, String[] p, Map<String, String> q, JsonNode b) {
        int n = p.length;
        if (n == 2 && p[0].equals("users") && p[1].equals("@me") && m.equals("GET")) return ok(s.bot);
        if (n >= 2 && p[0].equals("channels")) {
            String c = p[1];
            if (!s.channels.containsKey(c)) return error(404, 10003, "Unknown Channel");
            if (n == 3 && p[2].equals("messages") && m.equals("POST")) return ok(s.post(c, b));
            if (n == 3 && p[2].equals("messages") && m.equals("GET")) {
                List<JsonNode> list = new ArrayList<>(s.channels.get(c));
                Collections.reverse(list);
                // Only the before cursor is read: the after and around parameters that Discord
                // accepts for message history are ignored in this stub, so such a request gets the
                // newest messages.
                String before = q.get("before");
                return ok(list.stream().filter(x -> before == null || older(x, before))
                        .limit(Integer.parseInt(q.getOrDefault("limit", "50"))).collect(Collectors.toList()));
            }
            if (n == 4 && p[2].equals("messages")) {
                var msg = s.find(c, p[3]);
                if (msg == null) return error(404, 10008, "Unknown Message");
                switch (m) {
                    case "GET": return ok(msg);
                    case "PATCH": return ok(s.edit(msg, b));
                    case "DELETE": s.delete(msg); return NO_CONTENT;
                }
            }
            // Only max_uses and max_age are read: Discord's temporary and unique invite options
            // are ignored in this stub.
            if (n == 3 && p[2].equals("invites") && m.equals("POST"))
                return ok(s.createInvite(c, s.bot, b.path("max_uses").asInt(0), b.path("max_age").asInt(86400)));
        }
        if (n >= 2 && p[0].equals("guilds")) {
            if (!p[1].equals(s.guildId)) return error(404, 10004, "Unknown Guild");
            if (n == 3 && p[2].equals("invites") && m.equals("GET")) return ok(s.liveInvites());
            if (n >= 4 && p[2].equals("members")) {
                var member = s.members.get(p[3]);
                if (member == null) return error(404, 10007, "Unknown Member");
                if (n == 6 && p[4].equals("roles") && m.equals("PUT")) {
                    if (s.role(p[5]) == null) return error(404, 10011, "Unknown Role");
                    s.addRole(p[3], p[5]);
                    return NO_CONTENT;
                }
            }
        }
        if (n == 2 && p[0].equals("invites")) {
            var inv = s.liveInvite(p[1]);
            if (inv == null) return error(404, 10006, "Unknown Invite");
            if (m.equals("DELETE")) { s.deleteInvite(inv, "bot"); return ok(inv); }
        }
        if (n == 3 && p[0].equals("applications") && p[1].equals(s.appId) && p[2].equals("commands")) {
            if (m.equals("PUT")) return ok(s.setCommands(b));
        }
        if (n == 4 && p[0].equals("interactions") && p[3].equals("callback") && m.equals("POST"))
            return s.callback(p[1], p[2], b) ? NO_CONTENT : error(404, 10062, "Unknown interaction");
        if (n >= 3 && p[0].equals("webhooks") && p[1].equals(s.appId)) {
            var run = s.runs.get(p[2]);
            if (run == null) return error(404, 10015, "Unknown Webhook");
            if (n == 3 && m.equals("POST")) return ok(s.followUp(run, b));
        }
        return null;
    }

    private static boolean older(JsonNode message, String id) {
        return new BigInteger(message.get("id").asText()).compareTo(new BigInteger(id)) < 0;
    }

    private static Reply ok(Object body) { return new Reply(200, body); }

    private static Reply error(int status, int code, String message) { return new Reply(status, o("code", code, "message", message)); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] a = kv.split("=", 2);
            q.put(a[0], a.length > 1 ? URLDecoder.decode(a[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }
}
