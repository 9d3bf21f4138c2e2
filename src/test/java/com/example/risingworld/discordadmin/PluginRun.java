package com.example.risingworld.discordadmin;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import com.example.standin.discord.DiscordStandIn;

import net.risingworld.api.ExampleHost;

/**
 * The plug-in installed as an admin installs it (its jar, and lib/ beside it) in a temporary server
 * folder, run by the game server's host example, against a Discord stand-in of its own.
 */
final class PluginRun implements AutoCloseable {
    static final Duration WAIT = Duration.ofSeconds(20);
    /** The build folder: the tests run there (see the pom), beside classes/ and lib/. */
    static final Path TARGET = Paths.get("").toAbsolutePath();

    final DiscordStandIn discord;
    final Path server;
    final Path folder;
    final ExampleHost host;
    /** A Discord user with the admin role. */
    final String admin;
    private final int outputStart = ExampleHost.output().size();
    private boolean stopped;

    PluginRun(boolean withLibraries) throws Exception {
        discord = DiscordStandIn.start(0, 0, "test-token");
        admin = discord.addUser("boss", true);
        server = Files.createTempDirectory("server");
        folder = Files.createDirectories(server.resolve("plugins/DiscordAdmin"));
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("DiscordAdmin.jar")));
                Stream<Path> classes = Files.walk(TARGET.resolve("classes"))) {
            for (Path file : (Iterable<Path>) classes.filter(Files::isRegularFile)::iterator) {
                jar.putNextEntry(new JarEntry(TARGET.resolve("classes").relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jar);
            }
        }
        if (withLibraries) {
            addLibraries();
        }
        host = new ExampleHost(server.toFile());
    }

    /** Installs the plug-in with or without its libraries and starts it once, without Discord. */
    static PluginRun firstStart(boolean withLibraries) throws Exception {
        PluginRun run = new PluginRun(withLibraries);
        run.host.run("loadplugins");
        return run;
    }

    /**
     * Installs and starts the plug-in, then points it at the Discord stand-in with the given extra
     * settings (key, value, ...) and starts it again, as the README says; waits for its commands.
     */
    static PluginRun start(String... settings) throws Exception {
        PluginRun run = firstStart(true);
        run.host.run("reloadplugins");
        run.connect(settings);
        return run;
    }

    /** Sets the Discord settings and the given ones in config.properties and reloads the plug-in. */
    void connect(String... settings) throws Exception {
        List<String> all = new ArrayList<>(List.of("discord.token", discord.token(),
                "discord.admin.channel", discord.channelId(), "discord.api.url", discord.apiUrl(),
                "discord.gateway.url", discord.gatewayUrl()));
        all.addAll(List.of(settings));
        set(all.toArray(new String[0]));
        host.run("reloadplugins");
        await("slash commands registered", () -> discord.commandNames().size() > 0);
    }

    /** Changes settings (key, value, ...) of config.properties in place, or appends them. */
    void set(String... settings) throws IOException {
        Path file = folder.resolve("config.properties");
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < settings.length; i += 2) {
            values.put(settings[i], settings[i + 1]);
        }
        List<String> lines = new ArrayList<>(Files.readAllLines(file));
        for (int i = 0; i < lines.size(); i++) {
            String key = lines.get(i).split("=", 2)[0];
            if (values.containsKey(key)) {
                lines.set(i, key + "=" + values.remove(key));
            }
        }
        values.forEach((key, value) -> lines.add(key + "=" + value));
        Files.write(file, lines);
    }

    void addLibraries() throws IOException {
        Path lib = Files.createDirectories(folder.resolve("lib"));
        try (Stream<Path> jars = Files.list(TARGET.resolve("lib"))) {
            for (Path jar : (Iterable<Path>) jars::iterator) {
                Files.createSymbolicLink(lib.resolve(jar.getFileName()), jar.toAbsolutePath());
            }
        }
    }

    /** The lines the host printed since this run began. */
    List<String> output() {
        List<String> all = ExampleHost.output();
        return all.subList(Math.min(outputStart, all.size()), all.size());
    }

    /** Waits for a printed line holding the text. */
    String awaitOutput(String text) {
        String[] found = new String[1];
        await("output line with '" + text + "'", () -> {
            found[0] = output().stream().filter(line -> line.contains(text)).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a message in the admin channel that matches. */
    DiscordStandIn.Message awaitMessage(String what, Predicate<DiscordStandIn.Message> match) {
        DiscordStandIn.Message[] found = new DiscordStandIn.Message[1];
        await(what, () -> {
            found[0] = discord.messages().stream().filter(match).findFirst().orElse(null);
            return found[0] != null;
        });
        return found[0];
    }

    /** Waits for a message in the admin channel holding the text. */
    DiscordStandIn.Message awaitMessage(String text) {
        return awaitMessage("Discord message with '" + text + "'", m -> m.content().contains(text));
    }

    /** Runs a slash command as a user, with options (name, value, ...), and returns the bot's first reply. */
    String command(String user, String name, Object... options) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < options.length; i += 2) {
            map.put((String) options[i], options[i + 1]);
        }
        List<String> replies = discord.runCommand(user, name, map).awaitReplies(1, WAIT);
        assertTrue(replies.size() > 0, "no reply to /" + name);
        return replies.get(0);
    }

    /** A file of the plug-in folder read as properties (UTF-8). */
    Properties properties(String file) throws IOException {
        Properties properties = new Properties();
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(folder.resolve(file).toFile()),
                StandardCharsets.UTF_8)) {
            properties.load(in);
        }
        return properties;
    }

    String read(String file) throws IOException {
        return Files.readString(folder.resolve(file));
    }

    static void await(String what, java.util.function.Supplier<Boolean> condition) {
        if (!DiscordStandIn.await(condition, WAIT)) {
            fail("timed out waiting for " + what);
        }
    }

    /** Shuts the game server down, which disables the plug-in. */
    void shutdown() {
        host.run("shutdown");
        stopped = true;
    }

    /** Shuts the server down unless done, stops Discord, removes the folder. */
    @Override
    public void close() throws Exception {
        if (!stopped) {
            shutdown();
        }
        discord.stop();
        try (Stream<Path> files = Files.walk(server)) {
            for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(file);
            }
        }
    }
}
