// Stand-in of the host platform's API (kd.bos.*), not the host: a thread pool; the stand-in runs each
// piece of work at once on the calling thread.
package kd.bos.threads;

public class ThreadPool {
    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    /**
     * Unlike a real pool, the work finishes, and any exception it throws reaches the caller,
     * before execute returns.
     */
    public void execute(Runnable work) {
        work.run();
    }
}
