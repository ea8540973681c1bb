/*
 * Stand-in for Minecraft 1.21.1's MinecraftServer: a tick loop of 20 ticks a second that runs the
 * launcher's tasks and records how long each tick took, with the player manager and user cache.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;

public class MinecraftServer {
    private static final long TICK_NANOS = 50_000_000L;

    private final Path runDirectory;
    private final Path worldDirectory;
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache;
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final long[] tickTimes = new long[100];
    private int ticks;
    private volatile boolean running = true;
    private final Thread thread = new Thread(this::tickLoop, "Server thread");

    public MinecraftServer(Path runDirectory, Path worldDirectory) {
        this.runDirectory = runDirectory;
        this.worldDirectory = worldDirectory;
        this.userCache = new class_3312(runDirectory.resolve("usercache.json"));
    }

    public void start() {
        thread.start();
    }

    /** Runs the task on the tick loop and waits until it is done. */
    public void runOnTick(Runnable task) {
        CompletableFuture.runAsync(task, tasks::add).join();
    }

    /** Ends the tick loop and waits for it. */
    public void halt() throws InterruptedException {
        running = false;
        thread.join();
    }

    private void tickLoop() {
        while (running) {
            long start = System.nanoTime();
            for (Runnable task; (task = tasks.poll()) != null; ) {
                task.run();
            }
            long took = System.nanoTime() - start;
            synchronized (tickTimes) {
                tickTimes[ticks++ % tickTimes.length] = took;
            }
            LockSupport.parkNanos(TICK_NANOS - took);
        }
    }

    public class_3324 method_3760() {
        return playerManager;
    }

    public class_3312 method_3793() {
        return userCache;
    }

    public Path method_3831() {
        return runDirectory;
    }

    /** A place inside the world's folder [getSavePath]. */
    public Path method_27050(class_5218 savePath) {
        return worldDirectory.resolve(savePath.relativePath);
    }

    public String method_3827() {
        return "1.21.1";
    }

    /**
     * Fixed here; the game reads the motd from server.properties.
     */
    public String method_3818() {
        return "A Minecraft Server";
    }

    public int method_3788() {
        return playerManager.method_14571().size();
    }

    /**
     * Fixed here; the game reads max-players from server.properties.
     */
    public int method_3802() {
        return 20;
    }

    /** The average of the recorded ticks, in milliseconds. */
    public float method_54832() {
        return (float) (Arrays.stream(method_54835()).average().orElse(0) / 1_000_000.0);
    }

    /** The recorded tick durations in nanoseconds, the last 100 at most. */
    public long[] method_54835() {
        synchronized (tickTimes) {
            return Arrays.copyOf(tickTimes, Math.min(ticks, tickTimes.length));
        }
    }
}
