package com.example.risingworld.discordadmin;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
/** SKELETON */
public class FileUtils {
    public static boolean ensureParentDirectoryExists(File file) { File p = file.getAbsoluteFile().getParentFile(); return p.exists() || p.mkdirs(); }
    public static boolean createEmptyFile(File file, PluginLogger logger) { try { return file.createNewFile() || file.exists(); } catch (IOException e) { return false; } }
    public static void copyFile(File from, File to) throws IOException { Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING); }
}
