package L;

import java.util.concurrent.Executor;

/** Stand-in for androidx.window's executor: runs each task at once on the calling thread. */
public final class d_2 implements Executor {
    @Override
    public void execute(Runnable task) {
        task.run();
    }
}
