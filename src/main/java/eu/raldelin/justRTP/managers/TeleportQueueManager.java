package eu.raldelin.justRTP.managers;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

/** /rtp requests wait here and run a few at a time, so a rush of players cannot flood the server with searches. */
public class TeleportQueueManager {

    private static final int MAX_PROCESSING = 3;

    private final Queue<Supplier<CompletableFuture<?>>> queue = new ConcurrentLinkedQueue<>();
    private int processing;

    /** Queues a request; it starts once fewer than {@link #MAX_PROCESSING} are running. */
    public void submit(Supplier<CompletableFuture<?>> request) {
        queue.add(request);
        drain();
    }

    private void drain() {
        Supplier<CompletableFuture<?>> next;
        synchronized (this) {
            if (processing >= MAX_PROCESSING || (next = queue.poll()) == null) return;
            processing++;
        }
        CompletableFuture<?> running;
        try {
            running = next.get();
        } catch (Throwable e) {
            running = CompletableFuture.failedFuture(e);
        }
        running.whenComplete((r, err) -> {
            synchronized (this) {
                processing--;
            }
            drain();
        });
        drain();
    }

    public int getQueueSize() {
        return queue.size();
    }

    public synchronized int getProcessingCount() {
        return processing;
    }
}
