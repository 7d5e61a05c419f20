// Host platform stand-in: a named fixed-size pool on java.util.concurrent; each task starts and ends with no request context bound.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public <T> Future<T> submit(final Callable<T> task) {
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws Exception {
                RequestContext.set(null);
                try {
                    return task.call();
                } finally {
                    RequestContext.set(null);
                }
            }
        });
    }
}
