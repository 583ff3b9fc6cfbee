// Stands in for the app's entry ToolboxFrontendEntry, which lives in the app's own jars.
package com.jetbrains.toolbox.entry;

public class ToolboxFrontendEntry {

    public static Boolean startToolboxMain(String[] args, ClassLoader pluginApiClassLoader) {
        return EntryStandIn.start(ToolboxFrontendEntry.class, args, pluginApiClassLoader);
    }

    public static Runnable getOpenWindowHandler() {
        return EntryStandIn.openWindowHandler(ToolboxFrontendEntry.class);
    }
}
