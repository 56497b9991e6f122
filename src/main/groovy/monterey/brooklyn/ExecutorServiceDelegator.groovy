/*
 * The executor that the control plane's transitions use: it hands each task to the management
 * context's execution manager, so they run on the management plane's threads.
 */
package monterey.brooklyn

import brooklyn.management.ManagementContext

import java.util.concurrent.AbstractExecutorService
import java.util.concurrent.TimeUnit

class ExecutorServiceDelegator extends AbstractExecutorService {
    private final ManagementContext managementContext

    ExecutorServiceDelegator(ManagementContext managementContext) {
        this.managementContext = managementContext
    }

    void execute(Runnable command) {
        managementContext.executionManager.executor.execute(command)
    }

    void shutdown() {
    }

    List<Runnable> shutdownNow() {
        return []
    }

    boolean isShutdown() {
        return false
    }

    boolean isTerminated() {
        return false
    }

    boolean awaitTermination(long timeout, TimeUnit unit) {
        return false
    }
}
