package com.example.risingworld.discordadmin;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Adds the jars of the plugin's lib folder to the plugin's class loader and checks that
 * the required library classes can be loaded. It uses no library classes itself.
 */
public class LibraryLoader {
    // The same classes DiscordAdminPluginImpl.checkRequiredDependencies checks
    private static final String[] REQUIRED_CLASSES = {
        "gnu.trove.map.TLongObjectMap",
        "net.dv8tion.jda.api.JDA"
    };

    private final PluginLogger logger;
    private final String pluginPath;
    // Set by the enabling thread, read by the bootstrap's checker thread
    private volatile Runnable dependencyCallback;
    private volatile boolean dependenciesMissing = false;

    /**
     * @param logger The plugin logger
     * @param pluginPath The plugin folder, which holds the lib folder
     */
    public LibraryLoader(PluginLogger logger, String pluginPath) {
        this.logger = logger;
        this.pluginPath = pluginPath;
    }

    /**
     * Adds the jars in lib and checks the required classes.
     * @return true if every required class loads
     */
    public boolean initialize() {
        addLibraryJars();
        boolean available = requiredClassesAvailable();
        dependenciesMissing = !available;
        if (available) {
            logger.info("All required libraries are available");
        } else {
            logger.warning("Required libraries are missing. Copy JDA and its libraries into: "
                    + new File(pluginPath, "lib").getAbsolutePath());
        }
        return available;
    }

    /**
     * Adds jars newly put into lib and checks the required classes again. The first time
     * they are all found after being missing, the dependency callback runs.
     * @return true if every required class loads
     */
    public boolean checkDependencies() {
        addLibraryJars();
        boolean available = requiredClassesAvailable();
        if (available && dependenciesMissing) {
            dependenciesMissing = false;
            logger.info("Required libraries are now available");
            Runnable callback = dependencyCallback;
            if (callback != null) {
                callback.run();
            }
        }
        return available;
    }

    /**
     * Sets the task that runs once the missing libraries become available.
     * @param callback The task to run
     */
    public void setDependencyCallback(Runnable callback) {
        this.dependencyCallback = callback;
    }

    /**
     * Describes Java, the OS, the lib folder and the required classes, for troubleshooting.
     * @return The report text
     */
    public String generateEnvironmentReport() {
        StringBuilder report = new StringBuilder();
        File libDir = new File(pluginPath, "lib");
        report.append("Environment report\n");
        report.append("Java version: ").append(System.getProperty("java.version")).append('\n');
        report.append("Java vendor: ").append(System.getProperty("java.vendor")).append('\n');
        report.append("OS: ").append(System.getProperty("os.name")).append(' ')
              .append(System.getProperty("os.version")).append(" (").append(System.getProperty("os.arch")).append(")\n");
        report.append("Plugin path: ").append(new File(pluginPath).getAbsolutePath()).append('\n');
        report.append("Jars in ").append(libDir.getAbsolutePath()).append(":\n");
        File[] jars = listJars();
        if (jars.length == 0) {
            report.append("  (none)\n");
        }
        for (File jar : jars) {
            report.append("  ").append(jar.getName()).append('\n');
        }
        report.append("Required classes:\n");
        for (String className : REQUIRED_CLASSES) {
            report.append("  ").append(className).append(": ")
                  .append(classAvailable(className) ? "found" : "MISSING").append('\n');
        }
        ClassLoader loader = LibraryLoader.class.getClassLoader();
        report.append("Class loader: ").append(loader == null ? "bootstrap" : loader.getClass().getName()).append('\n');
        return report.toString();
    }

    /**
     * Stops the loader. It starts no threads, so this only drops the callback.
     */
    public void shutdown() {
        dependencyCallback = null;
    }

    private File[] listJars() {
        File[] jars = new File(pluginPath, "lib").listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
        if (jars == null) return new File[0];
        Arrays.sort(jars);
        return jars;
    }

    /**
     * Adds the jars of lib that the plugin's class loader does not hold yet, through
     * URLClassLoader.addURL (the host JVM needs --add-opens java.base/java.net=ALL-UNNAMED).
     */
    private void addLibraryJars() {
        File[] jars = listJars();
        if (jars.length == 0) return;
        try {
            URLClassLoader loader = (URLClassLoader) LibraryLoader.class.getClassLoader();
            Set<String> present = new HashSet<>();
            for (URL url : loader.getURLs()) {
                present.add(url.toExternalForm());
            }
            Method addURL = null;
            for (File jar : jars) {
                URL url = jar.toURI().toURL();
                if (present.contains(url.toExternalForm())) continue;
                if (addURL == null) {
                    addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                    addURL.setAccessible(true);
                }
                addURL.invoke(loader, url);
                logger.debug("Added library " + jar.getName());
            }
        } catch (Exception e) {
            logger.warning("Could not add libraries to the plugin class loader: " + e);
        }
    }

    private boolean requiredClassesAvailable() {
        boolean available = true;
        for (String className : REQUIRED_CLASSES) {
            if (!classAvailable(className)) {
                logger.debug("Missing required class: " + className);
                available = false;
            }
        }
        return available;
    }

    private boolean classAvailable(String className) {
        try {
            Class.forName(className, false, LibraryLoader.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
