// Host example: does the game server's part for plug-ins and nothing more. It loads each
// <server dir>/plugins/<folder>/ jar named by its plugin.yml in a class loader of its own that sees
// only this API, sets the plug-in's path, enables it, hands game events to registered listeners,
// and reads console lines. It prints what plug-ins make the server do.
package net.risingworld.api;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;

import net.risingworld.api.events.EventMethod;
import net.risingworld.api.events.Listener;
import net.risingworld.api.events.general.ShutdownEvent;
import net.risingworld.api.events.player.PlayerChatEvent;
import net.risingworld.api.events.player.PlayerCommandEvent;
import net.risingworld.api.events.player.PlayerConnectEvent;
import net.risingworld.api.events.player.PlayerDisconnectEvent;
import net.risingworld.api.objects.Player;

public class ExampleHost {
    private static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());

    static {
        // Keeps every console line, the plug-ins' own included, for output()
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            private final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                if (b == '\n') {
                    console.flush();
                    OUTPUT.add(line.toString(StandardCharsets.UTF_8));
                    line.reset();
                } else {
                    line.write(b);
                }
            }
        }, true, StandardCharsets.UTF_8));
    }
    private static final String HELP = "connect <name> [admin] | disconnect <name> | chat <name> <text> | "
            + "command <name> <text> | players | reloadplugins | shutdown";

    private final File serverDir;
    private final List<Plugin> plugins = new ArrayList<>();
    private final LinkedBlockingQueue<Runnable> console = new LinkedBlockingQueue<>();
    private final AtomicLong nextUid = new AtomicLong(76561190000000001L);
    private volatile boolean running = true;

    /** Starts the console thread; plug-ins load with loadPlugins(). */
    public ExampleHost(File serverDir) {
        this.serverDir = serverDir;
        Server.host = this;
        Server.listeners.clear();
        Server.players.clear();
        Server.admins.clear();
        Server.uids.clear();
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    console.take().run();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "host-console");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        ExampleHost host = new ExampleHost(new File(args.length > 0 ? args[0] : "."));
        host.run("loadplugins");
        print("Console ready: " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (host.running && (line = in.readLine()) != null) {
            if (!line.isBlank()) {
                host.run(line.trim());
            }
        }
        while (host.running) {
            Thread.sleep(500);
        }
        System.exit(0);
    }

    /** Prints a line of server output. */
    public static void print(String line) {
        System.out.println(line);
    }

    /** Every console line so far. */
    public static List<String> output() {
        synchronized (OUTPUT) {
            return new ArrayList<>(OUTPUT);
        }
    }

    /** Queues a console line; it runs on the console thread after the caller returns. */
    public CompletableFuture<Void> submit(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        console.add(() -> {
            try {
                execute(line);
                done.complete(null);
            } catch (Throwable t) {
                print("[host] " + line + " failed: " + t);
                done.completeExceptionally(t);
            }
        });
        return done;
    }

    /** Runs a console line on the console thread and waits for it. */
    public void run(String line) {
        submit(line).join();
    }

    private void execute(String line) throws Exception {
        String[] words = line.split(" ", 3);
        String name = words.length > 1 ? words[1] : "";
        Player player = Server.getPlayerByName(name);
        switch (words[0]) {
            case "loadplugins":
                loadPlugins();
                break;
            case "connect":
                if (player != null || name.isEmpty()) {
                    print("[host] cannot connect '" + name + "'");
                    return;
                }
                boolean admin = words.length > 2 && words[2].equals("admin") || Server.isPlayerAdmin(name);
                player = new Player(name, uidOf(name), admin);
                Server.players.put(name.toLowerCase(), player);
                print("[host] " + name + " connected (uid " + player.getUID() + (admin ? ", admin" : "") + ")");
                dispatch(new PlayerConnectEvent(player));
                break;
            case "disconnect":
                if (player == null) {
                    print("[host] no player '" + name + "'");
                    return;
                }
                print("[host] " + name + " disconnected");
                dispatch(new PlayerDisconnectEvent(player));
                Server.players.remove(name.toLowerCase());
                Server.admins.put(name.toLowerCase(), player.isAdmin());
                break;
            case "chat":
            case "command":
                if (player == null || words.length < 3) {
                    print("[host] usage: " + words[0] + " <online player> <text>");
                    return;
                }
                print("[chat] " + name + ": " + words[2]);
                // The command event is built from the player alone, so the typed text reaches
                // listeners only through the printed chat line, unlike the game server, whose
                // command event carries the command that was entered.
                dispatch(words[0].equals("chat") ? new PlayerChatEvent(player, words[2]) : new PlayerCommandEvent(player));
                break;
            case "players":
                for (Player p : Server.getAllPlayers()) {
                    print("[host] " + p.getName() + " uid " + p.getUID() + (p.isAdmin() ? " admin" : ""));
                }
                break;
            case "reloadplugins":
                disablePlugins();
                loadPlugins();
                break;
            case "shutdown":
                dispatch(new ShutdownEvent());
                disablePlugins();
                print("[host] stopped");
                running = false;
                break;
            default:
                print("[host] unknown command; " + HELP);
        }
    }

    /** A player keeps the UID of an earlier connection, as on a real server. */
    private long uidOf(String name) {
        for (var entry : Server.uids.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) {
                return entry.getKey();
            }
        }
        long uid = nextUid.getAndIncrement();
        Server.uids.put(uid, name);
        return uid;
    }

    private void loadPlugins() throws Exception {
        File[] folders = new File(serverDir, "plugins").listFiles(File::isDirectory);
        if (folders == null) {
            print("[host] no plugins folder in " + serverDir.getAbsolutePath());
            return;
        }
        ClassLoader apiOnly = new ClassLoader(ClassLoader.getPlatformClassLoader()) {
            @Override
            protected Class<?> findClass(String className) throws ClassNotFoundException {
                if (className.startsWith("net.risingworld.api.")) {
                    return ExampleHost.class.getClassLoader().loadClass(className);
                }
                throw new ClassNotFoundException(className);
            }
        };
        for (File folder : folders) {
            File[] jars = folder.listFiles((dir, file) -> file.endsWith(".jar"));
            for (File jar : jars == null ? new File[0] : jars) {
                String main = null;
                try (JarFile jarFile = new JarFile(jar)) {
                    var entry = jarFile.getJarEntry("plugin.yml");
                    if (entry == null) {
                        continue;
                    }
                    for (String line : new String(jarFile.getInputStream(entry).readAllBytes()).split("\\R")) {
                        if (line.startsWith("main:")) {
                            main = line.substring(5).trim();
                        }
                    }
                }
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, apiOnly);
                Plugin plugin = (Plugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
                plugin.path = folder.getAbsolutePath();
                plugins.add(plugin);
                print("[host] enabling " + main + " from " + jar.getPath());
                plugin.onEnable();
            }
        }
    }

    private void disablePlugins() {
        for (Plugin plugin : plugins) {
            try {
                plugin.onDisable();
            } catch (Throwable t) {
                print("[host] disabling failed: " + t);
            }
        }
        plugins.clear();
        Server.listeners.clear();
    }

    private void dispatch(Object event) {
        for (Listener listener : Server.listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventMethod.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (Throwable t) {
                        print("[host] listener failed on " + event.getClass().getSimpleName() + ": " + t);
                        t.printStackTrace();
                    }
                }
            }
        }
    }
}
