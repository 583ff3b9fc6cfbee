// Stands in for the app's entry ToolboxMcpEntry, which lives in the app's own jars.
package com.jetbrains.toolbox.feature.mcp.proxy;

import com.jetbrains.toolbox.entry.EntryStandIn;

public class ToolboxMcpEntry {

    public static Boolean startToolboxMain(String[] args, ClassLoader pluginApiClassLoader) {
        return EntryStandIn.start(ToolboxMcpEntry.class, args, pluginApiClassLoader);
    }

    public static Runnable getOpenWindowHandler() {
        return EntryStandIn.openWindowHandler(ToolboxMcpEntry.class);
    }
}
