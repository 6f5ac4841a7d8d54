// Stand-in of the host platform's API (kd.bos.*), not the host: makes the thread pools.
package kd.bos.threads;

public class ThreadPools {
    /**
     * The size is ignored here, unlike a fixed pool, where it caps how much work runs at once.
     */
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }
}
