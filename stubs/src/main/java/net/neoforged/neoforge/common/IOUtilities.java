// Stand-in of the host (Minecraft 1.21.1 / NeoForge), written from this mod's calls.
package net.neoforged.neoforge.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** One background thread for file writes, and a way to wait until it has done everything handed to it. */
public final class IOUtilities {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "IO-Worker");
        thread.setDaemon(true);
        return thread;
    });

    private IOUtilities() {}

    public static void withIOWorker(Runnable task) { WORKER.execute(task); }

    public static void waitUntilIOWorkerComplete() {
        try {
            Future<?> marker = WORKER.submit(() -> {});
            marker.get(30, TimeUnit.SECONDS);
        } catch (Exception interrupted) {
            throw new IllegalStateException("IO worker did not finish", interrupted);
        }
    }
}
