package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.risingworld.api.Plugin;

/**
 * Bootstrap version of the plugin that handles required dependencies.
 * This class waits until the LibraryLoader reports all dependencies as available
 * before initializing the main plugin.
 */
public class DiscordAdminPlugin extends Plugin {
    // Minimal logger for bootstrap purposes
    private SimpleLogger logger;
    
    // Plugin implementation for delegation
    private Plugin realPlugin;
    
    // Dependency management
    private Object libraryLoader;
    private boolean initialized = false;
    private final AtomicBoolean dependenciesAvailable = new AtomicBoolean(false);
    private ScheduledExecutorService dependencyChecker;
    
    @Override
    public void onEnable() {
        // Initialize simple logger first
        logger = new SimpleLogger(getName());
        logger.info("Bootstrap starting for Discord Admin Plugin v3.5.0");
        
        try {
            // Create lib directory if it doesn't exist
            File libDir = new File(getPath(), "lib");
            if (!libDir.exists()) {
                libDir.mkdirs();
                logger.info("Created lib directory at: " + libDir.getAbsolutePath());
            }
            
            // Ensure LibraryLoader class is available
            boolean libLoaderAvailable = ensureLibraryLoaderAvailable();
            if (!libLoaderAvailable) {
                logger.severe("Cannot load core LibraryLoader class");
                return;
            }
            
            // Create library loader instance
            libraryLoader = createLibraryLoader();
            if (libraryLoader == null) {
                logger.severe("Failed to create LibraryLoader instance");
                return;
            }
            
            // Start a background thread to check dependencies periodically
            startDependencyChecker();
            
            // Register initialization callback
            setDependencyCallback();
            
            // Initialize required dependencies
            boolean depsAvailable = callInitializeMethod();
            dependenciesAvailable.set(depsAvailable);
            
            if (depsAvailable) {
                // Dependencies already available, proceed with initialization
                logger.info("All dependencies available, initializing plugin now");
                initializeRealPlugin();
            } else {
                // Dependencies not available, wait for them to be downloaded
                logger.info("Waiting for dependencies to be available before plugin initialization...");
                logger.info("The plugin will start automatically once all dependencies are available.");
            }
        } catch (Throwable t) {
            logger.severe("Error in bootstrap: " + t.getMessage());
            t.printStackTrace();
        }
    }
    
    /**
     * Start a background thread to periodically check if dependencies are available.
     */
    private void startDependencyChecker() {
        // The thread is a daemon so a pending check never keeps the JVM alive after the server
        // stops.
        dependencyChecker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "DependencyChecker");
            t.setDaemon(true);
            return t;
        });
        
        // The first check runs 30 seconds after enable and then every 30 seconds. By then onEnable
        // has registered the callback and stored the initialize() result, so the flag read below
        // is current.
        dependencyChecker.scheduleAtFixedRate(() -> {
            try {
                // Only run check while dependencies are still missing
                if (!dependenciesAvailable.get() && libraryLoader != null) {
                    logger.info("Checking for dependencies availability...");
                    
                    // Use reflection to call the checkDependencies method
                    Method checkMethod = libraryLoader.getClass().getMethod("checkDependencies");
                    Boolean result = (Boolean) checkMethod.invoke(libraryLoader);
                    
                    // A null result fails on unboxing, and the catch below logs it as a warning.
                    if (result) {
                        logger.info("All required dependencies are now available!");
                        dependenciesAvailable.set(true);
                        
                        // Initialize plugin if the callback hasn't already done it; without a
                        // callback (a loader lacking setDependencyCallback), initialize directly
                        if (!initialized && dependencyCallback != null) {
                            dependencyCallback.run();
                        } else if (!initialized) {
                            initializeRealPlugin();
                        }
                    } else {
                        logger.info("Still waiting for dependencies to become available.");
                    }
                }
            } catch (Exception e) {
                logger.warning("Error checking dependencies: " + e.getMessage());
            }
        }, 30, 30, TimeUnit.SECONDS); // Check every 30 seconds
    }
    
    // Callback that initializes the plugin once dependencies are available
    private Runnable dependencyCallback = null;
    
    /**
     * Ensure the LibraryLoader class is available by manually loading it if necessary.
     * @return true if LibraryLoader is available, false otherwise
     */
    private boolean ensureLibraryLoaderAvailable() {
        try {
            // First check if LibraryLoader is already available
            try {
                // Class.forName resolves through this class's own loader, so this succeeds only
                // when that loader can already see the class.
                Class.forName("com.example.risingworld.discordadmin.LibraryLoader");
                logger.info("LibraryLoader class already available");
                return true;
            } catch (ClassNotFoundException e) {
                // Continue to loading approach
                logger.info("Need to manually load LibraryLoader class");
            }
            
            // The class is in our JAR file, so we need to add the JAR to the classpath
            File pluginJar = getPluginJarFile();
            if (pluginJar == null || !pluginJar.exists()) {
                logger.severe("Cannot find plugin JAR file to load LibraryLoader class");
                return false;
            }
            
            // Use our own class loader and add the URL - this should make the class available
            URLClassLoader classLoader = (URLClassLoader) getClass().getClassLoader();
            
            // Use reflection to add the URL to the classpath
            Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            // Under strong module encapsulation setAccessible on this JDK method throws a runtime
            // exception. That also ends in the catch below and a false result.
            addURL.setAccessible(true);
            addURL.invoke(classLoader, pluginJar.toURI().toURL());
            
            // Now try to load the class
            try {
                Class.forName("com.example.risingworld.discordadmin.LibraryLoader");
                logger.info("Successfully loaded LibraryLoader class from plugin JAR");
            } catch (ClassNotFoundException e) {
                logger.severe("LibraryLoader class not found in plugin JAR");
                return false;
            }
            
            return true;
        } catch (Exception e) {
            logger.severe("Error ensuring LibraryLoader is available: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Get the plugin JAR file.
     * @return The plugin JAR file, or null if not found
     */
    private File getPluginJarFile() {
        try {
            // Try to find our JAR file by loading our own class
            String className = getClass().getName().replace('.', '/') + ".class";
            URL url = getClass().getClassLoader().getResource(className);
            
            if (url == null) {
                return null;
            }
            
            String urlStr = url.toString();
            if (!urlStr.startsWith("jar:file:")) {
                return null;
            }
            
            // Get the path to the JAR file
            String jarPath = urlStr.substring(9, urlStr.indexOf('!'));
            // This turns URL escapes back into path characters, for example "%20" into a space.
            jarPath = URLDecoder.decode(jarPath, "UTF-8");
            
            return new File(jarPath);
        } catch (Exception e) {
            logger.severe("Error getting plugin JAR file: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Creates an instance of the LibraryLoader.
     * @return The LibraryLoader instance, or null if creation failed
     */
    private Object createLibraryLoader() {
        try {
            Class<?> libLoaderClass = Class.forName("com.example.risingworld.discordadmin.LibraryLoader");
            Object pluginLogger = createPluginLogger();
            // The constructor must match (PluginLogger, String) exactly. If createPluginLogger
            // failed, null is passed as the logger.
            return libLoaderClass.getDeclaredConstructor(Class.forName("com.example.risingworld.discordadmin.PluginLogger"), String.class)
                    .newInstance(pluginLogger, getPath());
        } catch (Exception e) {
            logger.severe("Error creating LibraryLoader: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Sets up a callback for dependency initialization to run when all dependencies are available.
     */
    private void setDependencyCallback() {
        // The callback field is assigned only after getMethod succeeds. When the loader has no
        // setDependencyCallback, the field stays null and the poller initializes the plugin itself.
        try {
            if (libraryLoader == null) return;
            
            Class<?> libLoaderClass = libraryLoader.getClass();
            
            // Check if LibraryLoader has a setDependencyCallback method
            Method setCallbackMethod = libLoaderClass.getMethod("setDependencyCallback", Runnable.class);
            
            // Create our callback handler and store it in the field
            dependencyCallback = () -> {
                logger.info("Dependency callback triggered, initializing full plugin functionality");
                // This unsynchronized check is only a shortcut. initializeRealPlugin checks again
                // under its lock.
                if (!initialized) {
                    initializeRealPlugin();
                } else {
                    logger.info("Plugin already initialized, enabling additional features");
                    try {
                        // First check if the realPlugin has an enableFullFeatures method
                        // This is a capability check for plugins that support dynamic feature enabling
                        if (realPlugin != null) {
                            // getMethod throws NoSuchMethodException when the method is absent,
                            // and the catch below logs that as a warning.
                            Method enableFullFeaturesMethod = realPlugin.getClass().getMethod("enableFullFeatures");
                            if (enableFullFeaturesMethod != null) {
                                // Plugin supports dynamic feature enabling, call it
                                enableFullFeaturesMethod.invoke(realPlugin);
                                logger.info("Full features enabled successfully");
                            }
                        }
                    } catch (Exception e) {
                        // The plugin doesn't have the enableFullFeatures method, which is fine
                        // Just log a warning message and continue - the plugin's standard functionality should still work
                        logger.warning("Could not enable full features: " + e.getMessage() + 
                                      " (this is normal if the plugin doesn't support dynamic feature enabling)");
                    }
                }
            };
            
            // Register the callback with the LibraryLoader
            setCallbackMethod.invoke(libraryLoader, dependencyCallback);
            
            logger.info("Dependency callback set successfully");
            
        } catch (Exception e) {
            // The LibraryLoader doesn't have a setDependencyCallback method, so we'll rely on the polling mechanism
            logger.warning("Failed to set dependency callback: " + e.getMessage() + 
                          " (this is normal if using an older version of LibraryLoader)");
        }
    }
    
    /**
     * Calls the initialize() method on the LibraryLoader using reflection.
     * @return The result of the initialize() method, or false if there was an error
     */
    private boolean callInitializeMethod() {
        try {
            if (libraryLoader == null) return false;
            
            Method initMethod = libraryLoader.getClass().getMethod("initialize");
            Object result = initMethod.invoke(libraryLoader);
            
            // A null or non-Boolean result counts as dependencies missing.
            if (!(result instanceof Boolean)) return false;
            
            boolean depsAvailable = (Boolean) result;
            if (!depsAvailable) {
                // Collect and log environment report for troubleshooting
                try {
                    Method reportMethod = libraryLoader.getClass().getMethod("generateEnvironmentReport");
                    String report = (String) reportMethod.invoke(libraryLoader);
                    logger.info("Environment Report:\n" + report);
                    
                    // Save report to file
                    File reportFile = new File(getPath(), "environment_report.txt");
                    // Each failed initialize overwrites the previous report.
                    try (FileOutputStream fos = new FileOutputStream(reportFile)) {
                        // getBytes() uses the platform default charset.
                        fos.write(report.getBytes());
                    }
                    logger.info("Saved environment report to: " + reportFile.getAbsolutePath());
                } catch (Exception e) {
                    logger.warning("Failed to generate environment report: " + e.getMessage());
                }
            }
            
            return depsAvailable;
        } catch (Exception e) {
            logger.severe("Failed to initialize dependencies: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Creates an instance of the PluginLogger.
     * @return The PluginLogger instance, or null if creation failed
     */
    private Object createPluginLogger() {
        try {
            Class<?> loggerClass = Class.forName("com.example.risingworld.discordadmin.PluginLogger");
            return loggerClass.getDeclaredConstructor(String.class).newInstance(getName());
        } catch (Exception e) {
            logger.severe("Error creating PluginLogger: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Initializes the real plugin after dependencies are available.
     */
    private synchronized void initializeRealPlugin() {
        // Both the onEnable thread and the checker thread can reach this method. The lock plus
        // this flag make the real onEnable run at most once after it succeeds.
        if (initialized) return; // Guard against multiple initialization
        
        try {
            logger.info("Initializing real plugin implementation");
            
            // Create the real plugin instance if not already created
            if (realPlugin == null) {
                createPluginInstance();
            }
            
            if (realPlugin == null) {
                logger.severe("Cannot initialize real plugin: failed to create plugin instance");
                return;
            }
            
            // Enable the real plugin
            realPlugin.onEnable();
            // The flag is set only after onEnable returns normally. If onEnable throws, a later
            // callback can retry.
            initialized = true;
            
            logger.info("Real plugin implementation initialized successfully");
        } catch (Exception e) {
            logger.severe("Failed to initialize real plugin: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Creates an instance of the actual plugin implementation.
     * Uses a constructor taking the plugin path if present, otherwise the
     * default constructor followed by an optional path setter.
     */
    private void createPluginInstance() {
        try {
            Class<?> pluginClass = Class.forName("com.example.risingworld.discordadmin.DiscordAdminPluginImpl");
            
            // Find the constructor that takes a File parameter
            Constructor<?> pathConstructor = null;
            try {
                // Only a constructor declared with exactly one File parameter matches.
                pathConstructor = pluginClass.getDeclaredConstructor(File.class);
            } catch (NoSuchMethodException e) {
                // Constructor not found, we'll try the default constructor
            }
            
            if (pathConstructor != null) {
                // Pass the plugin path to the constructor
                realPlugin = (Plugin) pathConstructor.newInstance(new File(getPath()));
                logger.info("Created plugin instance with path constructor");
            } else {
                // Use the default constructor, then setPluginPath if available
                realPlugin = (Plugin) pluginClass.getDeclaredConstructor().newInstance();
                logger.info("Created plugin instance with default constructor");
                
                // Try to set the plugin path if there's a setter
                try {
                    // The setter must be public and take a String, because getMethod sees only
                    // public methods.
                    Method setPathMethod = pluginClass.getMethod("setPluginPath", String.class);
                    setPathMethod.invoke(realPlugin, getPath());
                    logger.info("Set plugin path using setter method");
                } catch (Exception e) {
                    // Setter not available, that's ok
                    logger.warning("Could not set plugin path: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            logger.severe("Failed to create plugin instance: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    @Override
    public void onDisable() {
        // Shutdown the dependency checker
        if (dependencyChecker != null) {
            // The checker stops first so it cannot start initialization while the rest is being
            // torn down. The wait is capped at 5 seconds, and its result is not checked.
            dependencyChecker.shutdown();
            try {
                dependencyChecker.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // This restores the interrupt status that awaitTermination cleared.
                Thread.currentThread().interrupt();
            }
        }
        
        // Shutdown the library loader
        if (libraryLoader != null) {
            try {
                Method shutdownMethod = libraryLoader.getClass().getMethod("shutdown");
                shutdownMethod.invoke(libraryLoader);
                logger.info("Library loader shutdown completed");
            } catch (Exception e) {
                logger.warning("Failed to shutdown LibraryLoader: " + e.getMessage());
            }
        }
        
        // Disable the real plugin if it's initialized
        if (realPlugin != null) {
            // This runs whenever an instance exists, including one whose onEnable threw.
            try {
                realPlugin.onDisable();
                logger.info("Real plugin disabled successfully");
            } catch (Exception e) {
                logger.severe("Error disabling real plugin: " + e.getMessage());
            }
        }
        
        logger.info("Discord Admin Bootstrap disabled");
    }
    
    /**
     * Both the bootstrap logger and PluginLogger are created with this name.
     */
    public String getName() {
        return "Discord Admin Integration";
    }
    
    public String getVersion() {
        return "3.5.0-bootstrap";
    }
    
    public String getDescription() {
        return "Integrates Rising World admin commands with Discord";
    }
    
    public String getAuthor() {
        return "Sample Author";
    }
    
    /**
     * Simple logger for bootstrap purposes.
     */
    private static class SimpleLogger {
        private final String pluginName;
        
        public SimpleLogger(String pluginName) {
            this.pluginName = pluginName;
        }
        
        public void info(String message) {
            log("INFO", message);
        }
        
        public void warning(String message) {
            log("WARNING", message);
        }
        
        public void severe(String message) {
            log("SEVERE", message);
        }
        
        private void log(String level, String message) {
            // All bootstrap output goes to standard out, prefixed with the plugin name and level.
            System.out.println("[" + pluginName + "] " + level + ": " + message);
        }
    }
}
