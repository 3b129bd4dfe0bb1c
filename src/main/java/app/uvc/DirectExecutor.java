/*
 * Runs each submitted task right away on the calling thread, with no queue.
 */
package app.uvc;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public DirectExecutor() {
    }

    @Override
    public final void execute(Runnable runnable) {
        runnable.run();
    }
}
