// Stand-in for the crash reporter's thread factory: names each thread after the given name
// and the next value of the given counter.
package crashlytics.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public final class CountingThreadFactory implements ThreadFactory {
    private final String name;
    private final AtomicLong counter;

    public CountingThreadFactory(String name, AtomicLong counter) {
        this.name = name;
        this.counter = counter;
    }

    @Override
    public Thread newThread(Runnable task) {
        return new Thread(task, name + "-" + counter.getAndIncrement());
    }
}
