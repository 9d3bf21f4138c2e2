package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.IOException;

/**
 * Small file helpers used by the configuration and persistence classes.
 */
public class FileUtils {

    /**
     * Creates the parent directories of a file if they are missing.
     * @param file The file whose parent must exist
     * @return true if the parent directory exists afterwards
     */
    public static boolean ensureParentDirectoryExists(File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        return parent == null || parent.isDirectory() || parent.mkdirs() || parent.isDirectory();
    }

    /**
     * Creates an empty file, with its parent directories, if it does not exist yet.
     * An existing file is left as it is.
     * @param file The file to create
     * @param logger Logger for the outcome
     * @return true if the file exists afterwards
     */
    public static boolean createEmptyFile(File file, PluginLogger logger) {
        try {
            ensureParentDirectoryExists(file);
            if (file.createNewFile()) {
                logger.debug("Created file: " + file.getPath());
            }
            return file.isFile();
        } catch (IOException e) {
            logger.warning("Could not create file " + file.getPath() + ": " + e.getMessage());
            return false;
        }
    }

}
