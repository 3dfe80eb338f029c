/*
 * Runs a task on a caller-supplied executor and blocks the calling thread until the task reports a
 * result. The task signals by setting ready and calling notify on the Runnable itself, which is
 * the object the waiting thread locks and waits on; the waiter also re-checks every 10 ms. A
 * Supplier returns its value directly, while a Producer hands it through a setter callback that
 * may fire later or from another thread.
 */
package tv.caldalin.framework;

public final class SyncTask<T> {
    private T result;
    private boolean ready;
    private final Runnable task;

    SyncTask(Supplier<T> fn) {
        task = new Runnable() {
            public void run() {
                // The result is stored before ready is set, so the waiter never sees ready without
                // the value.
                result = fn.run();
                synchronized (this) {
                    ready = true;
                    notify();
                }
            }
        };
    }

    SyncTask(Producer<T> fn) {
        task = new Runnable() {
            // Keeps a value that is already stored and ignores later ones; every call still sets
            // ready and wakes the waiter.
            private void store(T x) {
                if (result == null) {
                    result = x;
                }
                synchronized (this) {
                    ready = true;
                    notify();
                }
            }

            public void run() {
                fn.produce(this::store);
            }
        };
    }

    /**
     * Holds the task's monitor while handing it to the executor; wait releases that monitor so the
     * task can take it to signal. Interrupts are swallowed and waiting continues, so it returns
     * only once ready is set.
     */
    T runAndWait(TaskExecutor e) {
        synchronized (task) {
            ready = false;
            e.execute(task);
            for (; ; ) {
                if (ready) {
                    return result;
                }
                try {
                    task.wait(10);
                } catch (InterruptedException ix) {
                }
            }
        }
    }

    /**
     * timeout is a budget in ms, spent in slices of at most 10: 25 gives waits of 10, 10 and 5.
     * Each slice is charged in full even when wait returns early. A budget of 0 or less checks
     * ready once. On expiry it returns timeoutResult while the task may still run.
     */
    T runAndWaitTimeout(TaskExecutor e, long timeout, T timeoutResult) {
        boolean r;
        synchronized (task) {
            ready = false;
            e.execute(task);
            for (; ; ) {
                r = ready;
                if (r || timeout <= 0) {
                    break;
                }
                long t = timeout;
                if (t > 10) {
                    t = 10;
                }
                timeout -= t;
                try {
                    task.wait(t);
                } catch (InterruptedException ix) {
                }
            }
        }
        return r ? result : timeoutResult;
    }

    public static interface Supplier<U> {
        U run();
    }

    public static interface Producer<U> {
        void produce(ResultSetter<U> result);

        public static interface ResultSetter<U> {
            void set(U result);
        }
    }

    public static class IntArrayHolder {
        public final int[] values;

        IntArrayHolder(int[] values) {
            this.values = values;
        }
    }

    public static class ObjectArrayHolder<E> {
        public final E[] values;

        ObjectArrayHolder(E[] values) {
            this.values = values;
        }
    }

    public static interface TaskExecutor {
        void execute(Runnable command);
    }
}
