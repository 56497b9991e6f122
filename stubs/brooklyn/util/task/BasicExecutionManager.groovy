// Stand-in for the management plane's BasicExecutionManager: only the members this project calls.
package brooklyn.util.task

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

import brooklyn.management.Task

/** Runs submitted work on a pool of daemon threads made by newThreadFactory. */
public class BasicExecutionManager {
    private final AtomicInteger count = new AtomicInteger()
    private final ExecutorService executor = Executors.newCachedThreadPool(newThreadFactory())

    public ThreadFactory newThreadFactory() {
        return { Runnable r ->
            Thread t = new Thread(r, "brooklyn-execmanager-"+count.incrementAndGet())
            t.setDaemon(true)
            t
        } as ThreadFactory
    }

    public ExecutorService getExecutor() {
        return executor
    }

    /**
     * This stub keeps no record of submitted tasks and takes no flags or tags, unlike Brooklyn,
     * whose execution manager tracks each task and can find tasks by tag.
     */
    public <T> Task<T> submit(Callable<T> job) {
        BasicTask<T> task = new BasicTask<T>(job)
        executor.execute(task)
        return task
    }

    public void shutdownNow() {
        executor.shutdownNow()
    }

    public static class BasicTask<T> extends FutureTask<T> implements Task<T> {
        public BasicTask(Callable<T> job) {
            super(job)
        }
    }
}
