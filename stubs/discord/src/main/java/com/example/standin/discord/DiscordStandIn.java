// Stand-in for Discord: one guild with one admin channel, held in memory and served on 127.0.0.1 to the real JDA
// (REST routes in Rest, gateway in Gateway). A console (stdin) and this class's Java API act as the Discord users.
// Start: java -cp "stubs/discord/target/discord-stub-1.0.jar:stubs/discord/target/lib/*" com.example.standin.discord.DiscordStandIn [restPort gatewayPort token]
package com.example.standin.discord;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** A stand-in for Discord holding one guild's state; start one with {@link #start(int, int, String)}. */
public class DiscordStandIn {
    static final ObjectMapper JSON = new ObjectMapper();
    static final String GUILD_NAME = "Stand-in Guild", CHANNEL_NAME = "admin";
    private static final AtomicLong COUNTER = new AtomicLong();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String[] ACTIVITY = {"Playing", "Streaming", "Listening to", "Watching", "", "Competing in"};

    /** A channel message as the tests see it. */
    public record Message(String id, String authorId, String content, List<Embed> embeds) {}
    /** An embed of a message: title, description, colour (RGB) and fields (name to value, in order). */
    public record Embed(String title, String description, int color, Map<String, String> fields) {}
    /** An invite of the guild. */
    public record Invite(String code, String channelId, int uses, int maxUses, int maxAge) {}
    /** The bot's presence: status and the first activity's text (null when none). */
    public record Presence(String status, String activity) {}

    final String token;
    final String guildId = snowflake(), channelId = snowflake(), adminRoleId = snowflake(), plainRoleId = snowflake(),
            appId = snowflake();
    final ObjectNode bot;
    final Map<String, ObjectNode> members = new LinkedHashMap<>();        // user id -> {user, roles, joined_at}
    final List<ObjectNode> roles = new ArrayList<>();
    final Map<String, List<ObjectNode>> channels = new LinkedHashMap<>(); // channel id -> messages, oldest first
    final Map<String, ObjectNode> invites = new LinkedHashMap<>();        // code -> invite
    final Map<String, ObjectNode> commands = new LinkedHashMap<>();       // name -> registered command
    final Map<String, CommandRun> runs = new ConcurrentHashMap<>();       // interaction token -> run
    private volatile ObjectNode presence = o("status", "online", "activities", List.of());
    private Rest rest;
    private Gateway gateway;

    private DiscordStandIn(String token) {
        this.token = token;
        roles.add(o("id", guildId, "name", "@everyone", "permissions", "68609", "position", 0));
        roles.add(o("id", adminRoleId, "name", "Admin", "permissions", "8", "position", 2));
        roles.add(o("id", plainRoleId, "name", "Member", "permissions", "0", "position", 1));
        for (ObjectNode r : roles) r.put("color", 0).put("hoist", false).put("managed", false).put("mentionable", false);
        channels.put(channelId, new ArrayList<>());
        bot = (ObjectNode) newMember("StandInBot", true, adminRoleId).get("user");
    }

    /**
     * Starts the stand-in on 127.0.0.1.
     * @param restPort port for REST, 0 for a free one
     * @param gatewayPort port for the gateway, 0 for a free one
     * @param token the bot token JDA must present
     */
    public static DiscordStandIn start(int restPort, int gatewayPort, String token) throws Exception {
        DiscordStandIn s = new DiscordStandIn(token);
        s.rest = new Rest(s, restPort);
        s.gateway = new Gateway(s, gatewayPort);
        return s;
    }

    /** Stops REST and gateway. */
    public void stop() {
        gateway.close();
        rest.close();
    }

    /** @return the REST base URL, for discord.api.url */
    public String apiUrl() { return "http://127.0.0.1:" + rest.port() + "/api/v10/"; }
    /** @return the gateway URL, for discord.gateway.url */
    public String gatewayUrl() { return "ws://127.0.0.1:" + gateway.getPort(); }
    /** @return the bot token */
    public String token() { return token; }
    /** @return the guild id */
    public String guildId() { return guildId; }
    /** @return the admin channel id */
    public String channelId() { return channelId; }
    /** @return the id of the role with ADMINISTRATOR */
    public String adminRoleId() { return adminRoleId; }
    /** @return the id of the plain role */
    public String plainRoleId() { return plainRoleId; }
    /** @return the bot's user id */
    public String botId() { return bot.get("id").asText(); }

    /** A user joins the guild directly, with the admin role or the plain role. @return the user id */
    public synchronized String addUser(String name, boolean admin) {
        String id = newMember(name, false, admin ? adminRoleId : plainRoleId).get("user").get("id").asText();
        log(name + " (" + id + ") joined as " + (admin ? "admin" : "plain") + " member");
        dispatch("GUILD_MEMBER_ADD", memberEvent(id));
        return id;
    }

    /** A user writes in the admin channel. @return the message id */
    public synchronized String write(String userId, String text) {
        ObjectNode m = message(channelId, member(userId).get("user"), o("content", text));
        channels.get(channelId).add(m);
        log(name(userId) + " wrote: " + text);
        dispatch("MESSAGE_CREATE", inGuild(m));
        return m.get("id").asText();
    }

    /**
     * A user runs a registered slash command; option values are typed by the registered option types.
     * @throws IllegalArgumentException for an unregistered command, one the member lacks the permissions for,
     *     an unknown option or a missing required one
     */
    public synchronized CommandRun runCommand(String userId, String command, Map<String, Object> options) {
        ObjectNode cmd = commands.get(command);
        if (cmd == null) throw new IllegalArgumentException("command not registered: /" + command);
        ObjectNode member = member(userId).deepCopy().put("permissions", permissions(userId));
        // As Discord does: a command's default_member_permissions hide it from members lacking them
        JsonNode needed = cmd.path("default_member_permissions");
        long has = Long.parseLong(permissions(userId));
        if ((has & 8) == 0 && needed.isTextual() && (needed.asLong() == 0 || (has & needed.asLong()) != needed.asLong()))
            throw new IllegalArgumentException("/" + command + " is not available to " + name(userId));
        ArrayNode opts = JSON.createArrayNode();
        for (JsonNode def : cmd.path("options")) {
            String name = def.get("name").asText();
            Object v = options.get(name);
            if (v == null && def.path("required").asBoolean()) throw new IllegalArgumentException("missing option " + name);
            if (v == null) continue;
            int type = def.get("type").asInt();
            String t = String.valueOf(v);
            // Only integer, boolean and number option types are converted here; every other type
            // goes as a plain string. No resolved user, role or channel objects are sent, unlike
            // Discord, which adds them for such options.
            opts.add(o("name", name, "type", type, "value", switch (type) {
                case 4 -> Long.parseLong(t);
                case 5 -> Boolean.parseBoolean(t);
                case 10 -> Double.parseDouble(t);
                default -> t;
            }));
        }
        for (String name : options.keySet())
            if (opts.findValues("name").stream().noneMatch(n -> n.asText().equals(name)))
                throw new IllegalArgumentException("/" + command + " has no option " + name);
        CommandRun run = new CommandRun(snowflake(), code(60), command);
        runs.put(run.token, run);
        log(name(userId) + " ran /" + command + " " + options);
        dispatch("INTERACTION_CREATE", o("id", run.id, "application_id", appId, "type", 2, "token", run.token,
                "version", 1, "guild_id", guildId, "channel_id", channelId,
                "guild", o("id", guildId, "locale", "en-US", "features", List.of()), "channel", channelJson(),
                "member", member, "locale", "en-US", "guild_locale", "en-US", "app_permissions", permissions(botId()),
                "entitlements", List.of(), "context", 0, "authorizing_integration_owners", o(),
                "data", o("id", cmd.get("id"), "name", command, "type", 1, "options", opts)));
        return run;
    }

    /**
     * A new user joins through an invite code; the invite's uses go up.
     * @return the new user's id
     * @throws IllegalArgumentException for an unknown, expired or used-up code
     */
    public synchronized String joinWithInvite(String name, String code) {
        ObjectNode inv = liveInvite(code);
        if (inv == null) throw new IllegalArgumentException("unknown or expired invite " + code);
        int uses = inv.get("uses").asInt(), max = inv.get("max_uses").asInt();
        if (max > 0 && uses >= max) throw new IllegalArgumentException("invite " + code + " is used up");
        inv.put("uses", uses + 1);
        String id = newMember(name, false, null).get("user").get("id").asText();
        log(name + " (" + id + ") joined through invite " + code + " (uses " + (uses + 1) + "/" + max + ")");
        dispatch("GUILD_MEMBER_ADD", memberEvent(id));
        return id;
    }

    /** An admin creates an invite to the admin channel on the Discord side. @return the code */
    public synchronized String createInvite(int maxUses, int maxAgeSeconds) {
        return createInvite(channelId, null, maxUses, maxAgeSeconds).get("code").asText();
    }

    /** An admin deletes an invite on the Discord side. @return false when there was no such invite */
    public synchronized boolean deleteInvite(String code) {
        ObjectNode inv = invites.get(code);
        if (inv != null) deleteInvite(inv, "admin");
        return inv != null;
    }

    /** @return the admin channel's messages, oldest first */
    public synchronized List<Message> messages() {
        List<Message> list = new ArrayList<>();
        for (ObjectNode m : channels.get(channelId)) {
            List<Embed> embeds = new ArrayList<>();
            for (JsonNode e : m.path("embeds")) {
                Map<String, String> fields = new LinkedHashMap<>();
                for (JsonNode f : e.path("fields")) fields.put(f.path("name").asText(), f.path("value").asText());
                embeds.add(new Embed(e.path("title").asText(null), e.path("description").asText(null),
                        e.path("color").asInt(), fields));
            }
            list.add(new Message(m.get("id").asText(), m.get("author").get("id").asText(), m.get("content").asText(), embeds));
        }
        return list;
    }

    /** @return the guild's invites that have not expired */
    public synchronized List<Invite> invites() {
        return liveInvites().stream().map(i -> new Invite(i.get("code").asText(), i.get("channel").get("id").asText(),
                i.get("uses").asInt(), i.get("max_uses").asInt(), i.get("max_age").asInt())).collect(Collectors.toList());
    }

    /** @return the role ids of a member (without @everyone), empty for an unknown user */
    public synchronized Set<String> memberRoles(String userId) {
        Set<String> ids = new LinkedHashSet<>();
        if (members.containsKey(userId)) members.get(userId).get("roles").forEach(r -> ids.add(r.asText()));
        return ids;
    }

    /** @return the bot's last presence */
    public Presence presence() {
        JsonNode p = presence, a = p.path("activities").path(0);
        return new Presence(p.path("status").asText(), a.isMissingNode() ? null : a.path("name").asText());
    }

    /** @return the names of the registered slash commands */
    public synchronized List<String> commandNames() { return new ArrayList<>(commands.keySet()); }

    /** Waits until a bot has identified and got READY. @return true when it did in time */
    public boolean awaitSession(Duration timeout) { return await(() -> gateway.hasSession(), timeout); }

    /** Polls a condition until it holds or the timeout passes. @return whether it held */
    public static boolean await(Supplier<Boolean> condition, Duration timeout) {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.get()) {
            if (System.nanoTime() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }

    /** One run of a slash command; the bot's replies (direct or deferred, and follow-ups) are collected as text. */
    public static final class CommandRun {
        final String id, token, name;
        private final List<String> replies = new ArrayList<>();
        final List<ObjectNode> ephemeral = new ArrayList<>();
        ObjectNode original;              // the reply the bot deferred or sent first
        boolean pending, ephemeralDefer;  // deferred and not yet answered

        CommandRun(String id, String token, String name) { this.id = id; this.token = token; this.name = name; }

        /** @return the command name */
        public String name() { return name; }
        /** @return the reply texts so far (content, or the first embed's title when there is no content) */
        public synchronized List<String> replies() { return new ArrayList<>(replies); }
        /** Waits for at least count replies. @return the replies so far */
        public List<String> awaitReplies(int count, Duration timeout) {
            await(() -> replies().size() >= count, timeout);
            return replies();
        }
        synchronized void add(String text) { replies.add(text); }
    }

    // ---- state operations shared by REST, gateway, console and API ----

    synchronized ObjectNode post(String channel, JsonNode body) {
        ObjectNode m = message(channel, bot, body);
        channels.get(channel).add(m);
        log("bot posted " + describe(m));
        dispatch("MESSAGE_CREATE", inGuild(m));
        return m;
    }

    synchronized ObjectNode find(String channel, String id) {
        for (ObjectNode m : channels.getOrDefault(channel, List.of())) if (m.get("id").asText().equals(id)) return m;
        return null;
    }

    synchronized ObjectNode edit(ObjectNode m, JsonNode body) {
        merge(m, body);
        m.put("edited_timestamp", now());
        log("bot edited " + describe(m));
        dispatch("MESSAGE_UPDATE", inGuild(m));
        return m;
    }

    synchronized void delete(ObjectNode m) {
        String channel = m.get("channel_id").asText();
        channels.get(channel).remove(m);
        log("bot deleted message " + m.get("id").asText());
        dispatch("MESSAGE_DELETE", o("id", m.get("id"), "channel_id", channel, "guild_id", guildId));
    }

    synchronized ObjectNode createInvite(String channel, JsonNode inviter, int maxUses, int maxAge) {
        String code = code(8), created = now();
        ObjectNode inv = o("code", code, "type", 0, "channel", o("id", channel, "type", 0, "name", CHANNEL_NAME),
                "guild", o("id", guildId, "name", GUILD_NAME, "features", List.of(), "verification_level", 0),
                "max_age", maxAge, "max_uses", maxUses, "uses", 0, "temporary", false, "created_at", created);
        ObjectNode event = o("guild_id", guildId, "channel_id", channel, "code", code, "created_at", created,
                "max_age", maxAge, "max_uses", maxUses, "uses", 0, "temporary", false);
        if (inviter != null) { inv.set("inviter", inviter); event.set("inviter", inviter); }
        invites.put(code, inv);
        log((inviter != null ? "bot" : "admin") + " created invite " + code + " (max uses " + maxUses + ", max age " + maxAge + " s)");
        dispatch("INVITE_CREATE", event);
        return inv;
    }

    synchronized void deleteInvite(ObjectNode inv, String by) {
        String code = inv.get("code").asText();
        invites.remove(code);
        log(by + " deleted invite " + code);
        dispatch("INVITE_DELETE", o("guild_id", guildId, "channel_id", inv.get("channel").get("id"), "code", code));
    }

    synchronized ObjectNode liveInvite(String code) {
        ObjectNode inv = invites.get(code);
        int age = inv == null ? 0 : inv.get("max_age").asInt();
        boolean expired = age > 0 && Instant.parse(inv.get("created_at").asText()).plusSeconds(age).isBefore(Instant.now());
        return expired ? null : inv;
    }

    synchronized List<ObjectNode> liveInvites() {
        return invites.keySet().stream().map(this::liveInvite).filter(Objects::nonNull).collect(Collectors.toList());
    }

    synchronized ObjectNode role(String id) {
        return roles.stream().filter(r -> r.get("id").asText().equals(id)).findFirst().orElse(null);
    }

    synchronized void addRole(String userId, String roleId) {
        ArrayNode ids = (ArrayNode) members.get(userId).get("roles");
        for (int i = ids.size() - 1; i >= 0; i--) if (ids.get(i).asText().equals(roleId)) ids.remove(i);
        ids.add(roleId);
        log("bot granted role " + role(roleId).get("name").asText() + " to " + name(userId));
        dispatch("GUILD_MEMBER_UPDATE", memberEvent(userId));
    }

    synchronized JsonNode setCommands(JsonNode list) {
        Map<String, ObjectNode> next = new LinkedHashMap<>();
        for (JsonNode c : list) {
            ObjectNode cmd = c.deepCopy(), old = commands.get(cmd.get("name").asText());
            cmd.put("id", old != null ? old.get("id").asText() : snowflake()).put("application_id", appId).put("version", snowflake());
            if (!cmd.has("type")) cmd.put("type", 1);
            next.put(cmd.get("name").asText(), cmd);
        }
        commands.clear();
        commands.putAll(next);
        log("bot registered " + commands.size() + " commands: " + String.join(", ", commands.keySet()));
        return JSON.valueToTree(commands.values());
    }

    /** Interaction callback: type 5 defers, type 4 replies at once. */
    synchronized boolean callback(String id, String token, JsonNode body) {
        CommandRun run = runs.get(token);
        if (run == null || !run.id.equals(id) || run.original != null) return false;
        boolean eph = (body.path("data").path("flags").asInt() & 64) != 0;
        if (body.path("type").asInt() == 5) {
            run.original = message(channelId, bot, null).put("flags", eph ? 64 : 0);
            run.pending = true;
            run.ephemeralDefer = eph;
            log("bot deferred its reply to /" + run.name + (eph ? " (ephemeral)" : ""));
        } else {
            run.original = reply(run, body.path("data"), eph);
        }
        return true;
    }

    synchronized ObjectNode followUp(CommandRun run, JsonNode body) {
        boolean eph = (body.path("flags").asInt() & 64) != 0 || (run.pending && run.ephemeralDefer);
        ObjectNode m = reply(run, body, eph);
        if (run.pending) { run.original = m; run.pending = false; }
        return m;
    }

    void setPresence(JsonNode d) {
        presence = d.deepCopy();
        JsonNode a = d.path("activities").path(0);
        log("bot presence: " + d.path("status").asText() + (a.isMissingNode() ? ""
                : ", " + ACTIVITY[Math.min(a.path("type").asInt(), 5)] + " " + a.path("name").asText()));
    }

    synchronized ObjectNode guildJson() {
        return o("id", guildId, "name", GUILD_NAME, "owner_id", botId(), "afk_timeout", 300, "member_count", members.size(),
                "roles", roles, "channels", List.of(channelJson()), "members", members.values(), "threads", List.of(),
                "guild_scheduled_events", List.of(), "emojis", List.of(), "stickers", List.of(), "voice_states", List.of(),
                "presences", List.of(), "features", List.of(), "large", false, "unavailable", false,
                "joined_at", members.get(botId()).get("joined_at"), "preferred_locale", "en-US", "verification_level", 0,
                "default_message_notifications", 0, "explicit_content_filter", 0, "mfa_level", 0, "nsfw_level", 0, "premium_tier", 0);
    }

    ObjectNode channelJson() {
        return o("id", channelId, "type", 0, "guild_id", guildId, "name", CHANNEL_NAME, "position", 0,
                "permission_overwrites", List.of(), "nsfw", false);
    }

    // ---- helpers ----

    private ObjectNode newMember(String name, boolean isBot, String roleId) {
        String id = snowflake();
        ObjectNode user = o("id", id, "username", name, "discriminator", "0", "global_name", name, "avatar", null, "bot", isBot);
        ObjectNode member = o("user", user, "roles", roleId == null ? List.of() : List.of(roleId), "joined_at", now(),
                "deaf", false, "mute", false, "flags", 0);
        members.put(id, member);
        return member;
    }

    private ObjectNode member(String userId) {
        ObjectNode m = members.get(userId);
        if (m == null) throw new IllegalArgumentException("no such member " + userId);
        return m;
    }

    private String name(String userId) { return member(userId).get("user").get("username").asText(); }

    private String permissions(String userId) {
        long p = Long.parseLong(role(guildId).get("permissions").asText());
        for (String r : memberRoles(userId)) p |= Long.parseLong(role(r).get("permissions").asText());
        return Long.toString(p);
    }

    private ObjectNode memberEvent(String userId) { return members.get(userId).deepCopy().put("guild_id", guildId); }

    private ObjectNode inGuild(ObjectNode m) {
        ObjectNode e = m.deepCopy().put("guild_id", guildId);
        ObjectNode member = members.get(m.get("author").get("id").asText());
        if (member != null) e.set("member", member.deepCopy().without("user"));
        return e;
    }

    private ObjectNode message(String channel, JsonNode author, JsonNode body) {
        ObjectNode m = o("id", snowflake(), "type", 0, "channel_id", channel, "author", author, "content", "",
                "embeds", List.of(), "attachments", List.of(), "mentions", List.of(), "mention_roles", List.of(),
                "mention_everyone", false, "pinned", false, "tts", false, "timestamp", now(), "edited_timestamp", null,
                "components", List.of(), "flags", 0);
        merge(m, body);
        return m;
    }

    private ObjectNode reply(CommandRun run, JsonNode body, boolean eph) {
        ObjectNode m = message(channelId, bot, body).put("webhook_id", appId).put("flags", eph ? 64 : 0);
        if (eph) run.ephemeral.add(m);
        else {
            channels.get(channelId).add(m);
            dispatch("MESSAGE_CREATE", inGuild(m));
        }
        log("bot replied to /" + run.name + (eph ? " (ephemeral): " : ": ") + describe(m));
        run.add(text(m));
        return m;
    }

    private static void merge(ObjectNode m, JsonNode body) {
        if (body == null) return;
        for (String k : List.of("content", "embeds", "components")) if (body.hasNonNull(k)) m.set(k, body.get(k).deepCopy());
        for (JsonNode e : m.path("embeds")) ((ObjectNode) e).put("type", "rich");
    }

    private static String text(JsonNode m) {
        String content = m.path("content").asText();
        return content.isEmpty() && m.path("embeds").size() > 0 ? m.path("embeds").get(0).path("title").asText() : content;
    }

    static String describe(JsonNode m) {
        StringBuilder b = new StringBuilder(m.path("id").asText()).append(" \"").append(m.path("content").asText()).append('"');
        for (JsonNode e : m.path("embeds")) {
            b.append(" [embed \"").append(e.path("title").asText()).append("\" colour #")
                    .append(String.format("%06x", e.path("color").asInt()));
            if (e.has("description")) b.append(" \"").append(e.get("description").asText()).append('"');
            for (JsonNode f : e.path("fields")) b.append(" | ").append(f.path("name").asText()).append(": ").append(f.path("value").asText());
            b.append(']');
        }
        return b.toString();
    }

    void dispatch(String type, ObjectNode d) { gateway.dispatch(type, d); }

    static ObjectNode o(Object... kv) {
        ObjectNode n = JSON.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) n.set((String) kv[i], JSON.valueToTree(kv[i + 1]));
        return n;
    }

    static String snowflake() {
        // Uses Discord's epoch, but the low 22 bits are a process-wide counter, unlike Discord,
        // which splits them into worker, process and increment fields.
        return Long.toString(((System.currentTimeMillis() - 1420070400000L) << 22) | (COUNTER.incrementAndGet() & 0x3FFFFF));
    }

    private static String code(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(chars.charAt(RANDOM.nextInt(chars.length())));
        return b.toString();
    }

    private static String now() { return Instant.now().toString(); }

    static void log(String text) { System.out.println("[discord] " + text); }

    // ---- console ----

    private static final String HELP = String.join("\n",
            "help                                    this list (<user> is a user id or name)",
            "say <user> <text>                       a user writes in the admin channel",
            "cmd <user> <command> [name=value ...]   a user runs a slash command (value \"with spaces\" in quotes)",
            "join <name> <code>                      a new user joins through an invite",
            "invite [maxUses] [maxAgeSeconds]        an admin creates an invite to the admin channel",
            "uninvite <code>                         an admin deletes an invite",
            "adduser <name> [admin]                  a user joins as plain (or admin) member",
            "channel | invites | members | roles | presence | commands   show the state",
            "quit                                    stop");

    /**
     * Runs the stand-in with a console.
     * @param args [restPort gatewayPort token]; ports 0 (free ones) and token "standin-token" by default
     */
    public static void main(String[] args) throws Exception {
        DiscordStandIn s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0, args.length > 2 ? args[2] : "standin-token");
        System.out.println("Discord stand-in running. Guild " + s.guildId + ", admin channel " + s.channelId
                + ", admin role " + s.adminRoleId + ", plain role " + s.plainRoleId + ", bot " + s.botId()
                + ", application " + s.appId + ".\nFor the plug-in's config.properties:\n"
                + "discord.token=" + s.token + "\ndiscord.admin.channel=" + s.channelId
                + "\ndiscord.api.url=" + s.apiUrl() + "\ndiscord.gateway.url=" + s.gatewayUrl() + "\nType help for commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                if (!s.console(line.trim())) break;
            } catch (RuntimeException e) {
                System.out.println("refused: " + e.getMessage());
            }
        }
        if (line == null) Thread.currentThread().join(); // stdin closed: keep serving until killed
        s.stop();
        System.exit(0);
    }

    private synchronized boolean console(String line) {
        String[] w = line.split("\\s+", 3);
        switch (w[0]) {
            case "" -> { }
            case "help" -> System.out.println(HELP);
            case "say" -> write(user(w[1]), w[2]);
            case "cmd" -> {
                String[] c = (w[2] + " ").split(" ", 2);
                Map<String, Object> options = new LinkedHashMap<>();
                Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|(\\S+))").matcher(c[1]);
                while (m.find()) options.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
                runCommand(user(w[1]), c[0], options);
            }
            case "join" -> joinWithInvite(w[1], w[2]);
            case "invite" -> {
                String[] a = line.split("\\s+");
                createInvite(a.length > 1 ? Integer.parseInt(a[1]) : 0, a.length > 2 ? Integer.parseInt(a[2]) : 0);
            }
            case "uninvite" -> { if (!deleteInvite(w[1])) System.out.println("no such invite"); }
            case "adduser" -> addUser(w[1], w.length > 2 && w[2].equals("admin"));
            case "channel" -> channels.get(channelId).forEach(m ->
                    System.out.println("  " + m.get("author").get("username").asText() + ": " + describe(m)));
            case "invites" -> liveInvites().forEach(i -> System.out.println("  " + i.get("code").asText() + " uses "
                    + i.get("uses") + "/" + i.get("max_uses") + ", max age " + i.get("max_age") + " s"));
            case "members" -> members.forEach((id, m) -> System.out.println("  " + id + " " + name(id) + " roles "
                    + memberRoles(id).stream().map(r -> role(r).get("name").asText()).collect(Collectors.toList())));
            case "roles" -> roles.forEach(r -> System.out.println("  " + r.get("id").asText() + " "
                    + r.get("name").asText() + " permissions " + r.get("permissions").asText()));
            case "presence" -> System.out.println("  " + presence());
            case "commands" -> System.out.println("  " + commandNames());
            case "quit" -> { return false; }
            default -> System.out.println("unknown command; type help");
        }
        return true;
    }

    private String user(String ref) {
        if (members.containsKey(ref)) return ref;
        for (String id : members.keySet()) if (name(id).equalsIgnoreCase(ref)) return id;
        throw new IllegalArgumentException("no such user " + ref);
    }
}
