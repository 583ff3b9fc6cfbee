/*
 * Builds two class loaders from the directory named by the "toolbox.jars.path" property, then
 * reflectively starts one of three entry classes and turns its result into an int status. Jars
 * from the "pluginApi" subdirectory go into a loader whose parent is this class's loader. Jars
 * from "all", plus an optional "hot.classes" location, go into a child of that loader. When the
 * started code asks to keep running, its window handler is stored for later calls to openWindow.
 */
package com.jetbrains.toolbox.entry;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class ToolboxProcessEarlyEntry {

    /**
     * Set only when startToolboxMain returns 0, so calling openWindow before that throws a
     * NullPointerException.
     */
    static Runnable openWindowHandler;

    /**
     * The nanoTime taken when this class is initialized.
     */
    public static final long earliestTimestamp = System.nanoTime();

    /**
     * Whether the startup time has already been reported.
     */
    public static boolean startupTimeReported = false;

    public static int startToolbox(String[] args) {
        try {
            Path libDirectory = Paths.get(System.getProperty("toolbox.jars.path"));
            if (!Files.isDirectory(libDirectory)) {
                throw new RuntimeException("Expected 'lib' directory does not exist at: " + libDirectory);
            }

            // Jars are loaded from separate directories into separate class loaders
            Path pluginApiJarsDirectory = libDirectory.resolve("pluginApi");
            if (!Files.isDirectory(pluginApiJarsDirectory)) {
                throw new RuntimeException("Expected 'pluginApi' directory does not exist at: " + pluginApiJarsDirectory);
            }

            Path allJarsDirectory = libDirectory.resolve("all");
            if (!Files.isDirectory(allJarsDirectory)) {
                throw new RuntimeException("Expected 'all' directory does not exist at: " + allJarsDirectory);
            }

            // The predicate accepts every entry, but getJarURLs still keeps only names ending in
            // ".jar".
            URLClassLoader pluginApiClassLoader =
                    new URLClassLoader(getJarURLs(pluginApiJarsDirectory, path -> true),
                            ToolboxProcessEarlyEntry.class.getClassLoader());

            ArrayList<URL> otherUrls = new ArrayList<>();
            String hotClassesProperty = System.getProperty("hot.classes");
            if (hotClassesProperty != null) {
                // Listed before the jars so this location is searched first among this loader's
                // own URLs; parent delegation still consults the pluginApi loader before either.
                otherUrls.add(new File(hotClassesProperty).toURI().toURL());
            }
            otherUrls.addAll(Arrays.asList(getJarURLs(allJarsDirectory, Files::isRegularFile)));

            URLClassLoader allOtherClassLoader =
                    new URLClassLoader(otherUrls.toArray(new URL[0]), pluginApiClassLoader);

            String entryClassName;

            // Flags match ignoring case, and "--frontend" is checked first, so it wins when both
            // flags are present.
            if (Arrays.stream(args).anyMatch(s -> s.equalsIgnoreCase("--frontend"))) {
                entryClassName = "com.jetbrains.toolbox.entry.ToolboxFrontendEntry";
            } else if (Arrays.stream(args).anyMatch(s -> s.equalsIgnoreCase("--mcp"))) {
                entryClassName = "com.jetbrains.toolbox.feature.mcp.proxy.ToolboxMcpEntry";
            } else {
                entryClassName = "com.jetbrains.toolbox.entry.ToolboxEntry";
            }

            Class<?> entry = allOtherClassLoader.loadClass(entryClassName);
            Method startToolboxMain = entry.getMethod("startToolboxMain", String[].class, ClassLoader.class);

            // The method is expected to be static, so the receiver is ignored; the plugin API
            // loader is passed for the started code's own use.
            Boolean shouldExitAfterStart = (Boolean) startToolboxMain.invoke(entry, args, pluginApiClassLoader);

            // Mapping: null gives 2, true gives 1, false gives 0 after fetching the window
            // handler.
            if (shouldExitAfterStart == null) {
                return 2;
            } else if (shouldExitAfterStart) {
                return 1;
            } else {
                Method getOpenWindowHandler = entry.getMethod("getOpenWindowHandler");
                openWindowHandler = (Runnable) getOpenWindowHandler.invoke(entry);
                return 0;
            }
        } catch (IOException | ClassNotFoundException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            // Checked failures, including exceptions thrown inside the invoked methods, surface
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    static void openWindow() {
        openWindowHandler.run();
    }

    static URL mapToUrl(URI uri) {
        try {
            return uri.toURL();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists only the directory's direct children, not subdirectories; duplicates are dropped and
     * the order follows Files.list, which has no defined order.
     */
    static URL[] getJarURLs(Path directory, Predicate<Path> predicate) throws IOException {
        try (Stream<Path> files = Files.list(directory)) {
            return files
                    .filter(predicate)
                    .map(Path::toUri)
                    .map(ToolboxProcessEarlyEntry::mapToUrl)
                    .filter(url -> url.toString().endsWith(".jar"))
                    .distinct()
                    .toArray(URL[]::new);
        }
    }
}
