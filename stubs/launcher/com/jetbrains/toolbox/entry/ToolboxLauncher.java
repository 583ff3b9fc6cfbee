// Stands in for the app's native launcher: does its part of starting the JVM process and no more.
package com.jetbrains.toolbox.entry;

public class ToolboxLauncher {

    /**
     * Starts the app, exits with the code when it is not 0, else keeps the process and opens the window.
     */
    public static void main(String[] args) {
        int exitCode = ToolboxProcessEarlyEntry.startToolbox(args);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
        ToolboxProcessEarlyEntry.openWindow();
    }
}
