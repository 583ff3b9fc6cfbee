// Stand-in helper shared by the stand-ins for the app's entries: prints their lines and answers for them.
package com.jetbrains.toolbox.entry;

import java.util.Arrays;

public final class EntryStandIn {

    /**
     * Prints the entry's start line, then answers from stub.exitAfterStart: "true", "false" (default) or "null".
     */
    public static Boolean start(Class<?> entry, String[] args, ClassLoader pluginApiClassLoader) {
        System.out.println(entry.getSimpleName() + " started from "
                + entry.getProtectionDomain().getCodeSource().getLocation() + " with " + Arrays.toString(args)
                + "; plugin API loader is parent: " + (entry.getClassLoader().getParent() == pluginApiClassLoader));
        String answer = System.getProperty("stub.exitAfterStart", "false");
        return answer.equals("null") ? null : Boolean.valueOf(answer);
    }

    public static Runnable openWindowHandler(Class<?> entry) {
        return () -> System.out.println(entry.getSimpleName() + " window opened");
    }
}
