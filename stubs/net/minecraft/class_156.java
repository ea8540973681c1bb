/* Stand-in for Minecraft 1.21.1's Util (class_156): the main worker executor, of daemon threads. */
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public class class_156 {
    private static final ForkJoinPool MAIN_WORKER = new ForkJoinPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

    public static ExecutorService method_18349() {
        return MAIN_WORKER;
    }
}
