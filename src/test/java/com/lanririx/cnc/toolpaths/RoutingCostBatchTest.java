/*
 * Runs tasks through a RoutingCostBatch whose early indices finish last, and checks that results
 * keep request order and that a task failure reaches the caller unchanged.
 */
package com.lanririx.cnc.toolpaths;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class RoutingCostBatchTest {
    @Test
    void resultsFollowRequestOrderWhenEarlierTasksFinishLast() {
        // The argument 4 gives a usable batch; the last line of this test shows that open(0) gives
        // null instead. Try-with-resources closes the batch even when an assertion fails.
        try (RoutingCostBatch batch = RoutingCostBatch.open(4)) {
            // Index 0 blocks on this latch until index 3 counts it down, so index 0 finishes after
            // index 3 even though it was requested first.
            CountDownLatch lastDone = new CountDownLatch(1);
            List<Integer> results = batch.map(4, i -> {
                // Index 0 waits until index 3 has finished.
                if (i == 0) await(lastDone);
                if (i == 3) lastDone.countDown();
                // Each result is its index times ten, so finding 10·k at position k shows the list
                // follows request order and not finish order.
                return i * 10;
            });
            assertEquals(List.of(0, 10, 20, 30), results);
            // For index 2 the constructor gets (2, -2), and the assertion reads 2.0 back from that
            // element's relocate().
            CutRouting.Scores[] scores = batch.evaluate(3, i -> new CutRouting.Scores(i, -i));
            assertEquals(2.0, scores[2].relocate());
        }
        // Callers must expect null from open(0) rather than an empty batch.
        assertNull(RoutingCostBatch.open(0));
    }

    @Test
    void taskFailuresReachTheCallerUnwrapped() {
        try (RoutingCostBatch batch = RoutingCostBatch.open(2)) {
            IllegalArgumentException failure = new IllegalArgumentException("bad row");
            // assertSame shows that map rethrows the very exception object thrown inside the task,
            // not a wrapper around it.
            assertSame(failure, assertThrows(IllegalArgumentException.class, () -> batch.map(3, i -> {
                if (i == 1) throw failure;
                return i;
            })));
            // A CancellationException thrown by a task also comes out of map with that type.
            assertThrows(CancellationException.class, () -> batch.map(2, i -> {
                throw new CancellationException("cancelled");
            }));
            // The pool still serves requests after a failure.
            assertEquals(List.of(0, 1), batch.map(2, i -> i));
        }
    }

    /**
     * Waits at most 10 seconds. Both a timeout and an interrupt become an unchecked
     * IllegalStateException, which the task lambda can throw.
     */
    private static void await(CountDownLatch latch) {
        try {
            if (!latch.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("timeout");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
