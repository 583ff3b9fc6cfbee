// Stands in for the app's entry ToolboxEntry, which lives in the app's own jars.
package com.jetbrains.toolbox.entry;

public class ToolboxEntry {

    public static Boolean startToolboxMain(String[] args, ClassLoader pluginApiClassLoader) {
        return EntryStandIn.start(ToolboxEntry.class, args, pluginApiClassLoader);
    }

    public static Runnable getOpenWindowHandler() {
        return EntryStandIn.openWindowHandler(ToolboxEntry.class);
    }
}
