// Host platform stand-in: thread pools on java.util.concurrent (daemon threads named after the pool).
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ExecutorService ONCE = Executors.newCachedThreadPool(factory("executeOnce"));

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, factory(name)));
    }

    /**
     * Runs the task once on a pool thread, with no request context bound.
     */
    public static void executeOnce(String name, final Runnable task) {
        ONCE.execute(new Runnable() {
            @Override
            public void run() {
                RequestContext.set(null);
                try {
                    task.run();
                } finally {
                    RequestContext.set(null);
                }
            }
        });
    }

    /**
     * Runs the task once on a pool thread, with a copy of the caller's request context bound.
     */
    public static void executeOnceIncludeRequestContext(String name, final Runnable task) {
        // The caller's context as it is at submission; the caller keeps its own.
        RequestContext current = RequestContext.get();
        final RequestContext caller = RequestContext.copy(current);
        RequestContext.set(current);
        ONCE.execute(new Runnable() {
            @Override
            public void run() {
                RequestContext.copyAndSet(caller);
                try {
                    task.run();
                } finally {
                    RequestContext.set(null);
                }
            }
        });
    }

    private static ThreadFactory factory(final String name) {
        final AtomicInteger seq = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }
}
