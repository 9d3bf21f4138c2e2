package com.example.risingworld.discordadmin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * Self-test of FileUtils in a scratch folder under the plugin path. The results are written
 * to file_tests_results.txt in the plugin folder.
 */
public class FileUtilsTester {
    private final PluginLogger logger;
    private final String pluginPath;
    private final List<String> results = new ArrayList<>();

    /**
     * @param logger The plugin logger
     * @param pluginPath The plugin folder
     */
    public FileUtilsTester(PluginLogger logger, String pluginPath) {
        this.logger = logger;
        this.pluginPath = pluginPath;
    }

    /**
     * Runs the checks, writes the results file and removes the scratch folder.
     * @return true if every check passed
     */
    public boolean runTests() {
        results.clear();
        File scratch = new File(pluginPath, "file_tests_tmp");
        boolean allPassed = true;
        try {
            File nested = new File(scratch, "a/b/c/nested.txt");
            allPassed &= check("Create nested parent directories",
                    FileUtils.ensureParentDirectoryExists(nested) && nested.getParentFile().isDirectory());
            allPassed &= check("Parent directory already present",
                    FileUtils.ensureParentDirectoryExists(nested));
            allPassed &= check("Create empty file",
                    FileUtils.createEmptyFile(nested, logger) && nested.isFile() && nested.length() == 0);
            allPassed &= check("Create empty file in new directories",
                    FileUtils.createEmptyFile(new File(scratch, "d/e/empty.txt"), logger));
        } catch (Exception e) {
            allPassed &= check("Unexpected error: " + e, false);
        } finally {
            deleteRecursively(scratch);
        }

        File resultsFile = new File(pluginPath, "file_tests_results.txt");
        StringBuilder text = new StringBuilder("FileUtils test results, " + new Date() + "\n");
        for (String line : results) {
            text.append(line).append('\n');
        }
        text.append(allPassed ? "All tests passed\n" : "Some tests failed\n");
        try {
            Files.write(resultsFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            logger.info("FileUtils test results written to " + resultsFile.getAbsolutePath());
        } catch (IOException e) {
            logger.warning("Could not write FileUtils test results: " + e.getMessage());
        }
        return allPassed;
    }

    private boolean check(String name, boolean passed) {
        String line = (passed ? "PASS: " : "FAIL: ") + name;
        results.add(line);
        logger.debug(line);
        return passed;
    }

    private void deleteRecursively(File folder) {
        if (!folder.exists()) return;
        try (Stream<Path> paths = Files.walk(folder.toPath())) {
            paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            logger.warning("Could not remove test folder " + folder.getPath() + ": " + e.getMessage());
        }
    }
}
