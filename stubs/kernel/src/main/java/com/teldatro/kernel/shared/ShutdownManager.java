package com.teldatro.kernel.shared;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public class ShutdownManager {

    private static final ShutdownManager INSTANCE = new ShutdownManager();

    private final Map<String, Util.CatchRunnable> hooks = new ConcurrentHashMap<>();

    private ShutdownManager() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> hooks.values().forEach(hook -> Util.catchRunnable(hook).run()), "shutdown-manager"));
    }

    public static ShutdownManager getOrCreate() {
        return INSTANCE;
    }

    /**
     * A later hook under the same name replaces the earlier one.
     */
    public void register(String name, Util.CatchRunnable hook) {
        hooks.put(name, hook);
    }
}
