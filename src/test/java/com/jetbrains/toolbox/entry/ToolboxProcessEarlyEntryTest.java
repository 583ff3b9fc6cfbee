/*
 * Runs ToolboxProcessEarlyEntry.startToolbox as a launcher would and captures System.out, so each
 * test can check the line an entry class prints when it starts. Before each test,
 * toolbox.jars.path points at the jars under target/lib, and after each test the output stream and
 * system properties are restored. The tests cover picking the entry from flags, turning the
 * entry's Boolean answer into an exit code and window handler, class-loader parenting, layout
 * errors and jar discovery.
 */
package com.jetbrains.toolbox.entry;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs startToolbox as the launcher does, against the stand-in app laid out in target/lib by the build.
 */
class ToolboxProcessEarlyEntryTest {

    private static final Path LIB = Paths.get("target", "lib").toAbsolutePath();

    private final PrintStream originalOut = System.out;
    /**
     * The copy is taken before setUp runs, so tearDown also removes properties that tests set,
     * such as stub.exitAfterStart and hot.classes.
     */
    private final Properties originalProperties = (Properties) System.getProperties().clone();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @TempDir
    Path temp;

    @BeforeEach
    void setUp() {
        System.setOut(new PrintStream(out, true));
        System.setProperty("toolbox.jars.path", LIB.toString());
    }

    @AfterEach
    void tearDown() {
        System.setOut(originalOut);
        System.setProperties(originalProperties);
    }

    private int start(String... args) {
        // A test may start several times, so each check must see only the output of its own call.
        out.reset();
        return ToolboxProcessEarlyEntry.startToolbox(args);
    }

    private void assertStarted(String entry, Object location, String... args) {
        start(args);
        String line = out.toString();
        // The check stops at the semicolon, which leaves out the loader flag; for example, args a,
        // b expect "ToolboxEntry started from <app.jar URL> with [a, b];".
        assertTrue(line.startsWith(entry + " started from " + location + " with " + Arrays.toString(args) + ";"), line);
    }

    @Test
    void flagsPickTheEntry() throws IOException {
        URL appJar = LIB.resolve("all/app.jar").toUri().toURL();
        assertStarted("ToolboxEntry", appJar, "a", "b");
        // The flag is matched regardless of case and position.
        assertStarted("ToolboxFrontendEntry", appJar, "x", "--FRONTEND");
        assertStarted("ToolboxMcpEntry", appJar, "--mcp");
        // When both flags are given, the frontend entry wins over the MCP one.
        assertStarted("ToolboxFrontendEntry", appJar, "--mcp", "--frontend");
    }

    @Test
    void answerBecomesExitCodeAndWindowHandler() {
        // Cleared so that assertNull below shows a true answer sets no handler, rather than seeing
        // one left over.
        ToolboxProcessEarlyEntry.openWindowHandler = null;
        System.setProperty("stub.exitAfterStart", "null");
        // The answers map as null to 2, true to 1 and false to 0, and only the last keeps a
        // handler for openWindow.
        assertEquals(2, start());
        System.setProperty("stub.exitAfterStart", "true");
        assertEquals(1, start());
        assertNull(ToolboxProcessEarlyEntry.openWindowHandler);
        System.setProperty("stub.exitAfterStart", "false");
        assertEquals(0, start("--mcp"));
        out.reset();
        ToolboxProcessEarlyEntry.openWindow();
        assertEquals("ToolboxMcpEntry window opened", out.toString().trim());
    }

    @Test
    void entryLoaderSitsOnPluginApiLoaderAndHotClassesComeFirst() throws IOException {
        start();
        assertTrue(out.toString().trim().endsWith("plugin API loader is parent: true"), out.toString());
        Path hotClasses = Paths.get("target", "app-classes").toAbsolutePath();
        // When hot.classes is set, entry classes load from that directory ahead of app.jar.
        System.setProperty("hot.classes", hotClasses.toString());
        assertStarted("ToolboxEntry", hotClasses.toUri().toURL());
    }

    @Test
    void missingFolderIsNamed() throws IOException {
        Path lib = temp.resolve("lib");
        // Folders are checked in the order lib, pluginApi, all, and each one is created in turn so
        // that the next missing one is named.
        assertLayoutError(lib, "'lib' directory does not exist at: " + lib);
        Files.createDirectory(lib);
        assertLayoutError(lib, "'pluginApi' directory does not exist at: " + lib.resolve("pluginApi"));
        Files.createDirectory(lib.resolve("pluginApi"));
        assertLayoutError(lib, "'all' directory does not exist at: " + lib.resolve("all"));
    }

    private void assertLayoutError(Path lib, String message) {
        System.setProperty("toolbox.jars.path", lib.toString());
        assertEquals("Expected " + message, assertThrows(RuntimeException.class, this::start).getMessage());
    }

    @Test
    void onlyDirectJarFilesThatPassThePredicateAreFound() throws IOException {
        Path jar = Files.createFile(temp.resolve("a.jar"));
        Files.createFile(temp.resolve("notes.txt"));
        // x.jar is a directory, and b.jar sits one level down, so neither counts.
        Files.createFile(Files.createDirectory(temp.resolve("x.jar")).resolve("b.jar"));
        assertArrayEquals(new URL[] {jar.toUri().toURL()},
                ToolboxProcessEarlyEntry.getJarURLs(temp, Files::isRegularFile));
        // A predicate that rejects every file gives an empty array.
        assertEquals(0, ToolboxProcessEarlyEntry.getJarURLs(temp, path -> !path.equals(jar)).length);
    }
}
