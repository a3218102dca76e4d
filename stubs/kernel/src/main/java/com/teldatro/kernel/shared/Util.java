package com.teldatro.kernel.shared;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the kernel library, which can't be had: only the members this SDK calls.
 */
public final class Util {

    private static final Logger log = LoggerFactory.getLogger(Util.class);

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * One lock per key, kept while a thread holds or waits for it.
     */
    private static final Map<String, KeyLock> LOCKS = new ConcurrentHashMap<>();

    private Util() {
    }

    public interface CatchRunnable {
        void run() throws Exception;
    }

    /**
     * Hands each message to every consumer it is given.
     */
    public static class LogLink {
        private final String message;

        LogLink(String message) {
            this.message = message;
        }

        public LogLink log(Consumer<String> consumer) {
            consumer.accept(message);
            return this;
        }
    }

    private static class KeyLock {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    public static <T> T lock(String key, Callable<T> callable) {
        return lock(key, callable, Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the callable while holding the lock of the key; throws when the lock is not had within
     * the timeout. Checked exceptions come back as runtime exceptions.
     */
    public static <T> T lock(String key, Callable<T> callable, long timeout, TimeUnit unit) {
        KeyLock keyLock = LOCKS.compute(key, (k, v) -> {
            KeyLock l = v == null ? new KeyLock() : v;
            l.users++;
            return l;
        });
        try {
            if (!keyLock.lock.tryLock(timeout, unit)) {
                throw new IllegalStateException("cannot get lock in time: " + key);
            }
            try {
                return callable.call();
            } finally {
                keyLock.lock.unlock();
            }
        } catch (Exception e) {
            throw convert2RuntimeException(e);
        } finally {
            LOCKS.computeIfPresent(key, (k, v) -> --v.users == 0 ? null : v);
        }
    }

    public static LogLink logLink(String message) {
        return new LogLink(message);
    }

    public static Runnable catchRunnable(CatchRunnable catchRunnable) {
        return () -> {
            try {
                catchRunnable.run();
            } catch (Throwable e) {
                log.error(e.getMessage(), e);
            }
        };
    }

    /**
     * Runs the task now and then again each delay after it ends, for as long as goOn answers true;
     * an error goes to onError, and the runs go on only when it answers true.
     */
    public static void schedule(ScheduledExecutorService executor, CatchRunnable task, long delay, TimeUnit unit,
                                Function<Throwable, Boolean> onError, Supplier<Boolean> goOn) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean again;
                try {
                    task.run();
                    again = goOn.get();
                } catch (Throwable e) {
                    again = onError.apply(e) && goOn.get();
                }
                if (again) {
                    executor.schedule(this, delay, unit);
                }
            }
        });
    }

    public static ThreadFactory newThreadFactory(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static RuntimeException convert2RuntimeException(Throwable e) {
        return e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }

    public static <T> T convert2Self(T value, T defaultValue) {
        return value == null ? defaultValue : value;
    }

    /**
     * Nulls first, then the natural order.
     */
    public static <T extends Comparable<T>> int compare2(T a, T b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.compareTo(b);
    }

    public static List<String> errorStackList(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return Arrays.asList(writer.toString().split("\\R"));
    }

    public static String costTime(long startTimeMs) {
        return (System.currentTimeMillis() - startTimeMs) + " ms";
    }

    public static LocalDateTime dateTime(long timeMs) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(timeMs), ZoneId.systemDefault());
    }

    public static String formatTime(LocalDateTime dateTime) {
        return TIME_FORMAT.format(dateTime);
    }

    public static String uniqueFirstPart() {
        return UUID.randomUUID().toString().split("-")[0];
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(CharSequence value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Map<?, ?> value) {
        return !isEmpty(value);
    }
}
