/*
 * Shortens the cost of a block order with a bounded local search, and separately chooses between a
 * reference plan and a candidate plan. improve makes at most two passes. At each position i it
 * scores moving a later block, up to 12 positions ahead, to just before i, or swapping it with i.
 * It applies the single best edit, and stops after a pass with no change or once the evaluation
 * budget runs out. The caller supplies costs: initialCost for the first block and cost for each
 * adjacent pair. Both entry points throw CancellationException when the current thread is
 * interrupted.
 */
package com.lanririx.cnc.toolpaths;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.BiPredicate;
import java.util.function.ToDoubleBiFunction;
import java.util.function.ToDoubleFunction;

/** Bounded deterministic search that improves a route order. */
final class CutRouting {
    /**
     * evaluations counts two for every scored candidate pair.
     */
    record Result<T>(List<T> blocks, int evaluations, int acceptedEdits) {}
    record Scores(double relocate, double swap) {}
    enum Decision { IMPROVED, NO_GAIN, CONTRACT_MISMATCH }
    record Selection<P>(P plan, Decision decision, double savedSeconds) {}

    /**
     * A budget of 20000 allows at most 10000 candidate pairs across both passes.
     */
    static final int MAX_EVALUATIONS = 20_000, WINDOW = 12;

    /**
     * For example, base 12.0 and trial 11.5 give a saving of 0.5, and the result is IMPROVED if
     * the contract holds.
     */
    static <P> Selection<P> select(P reference, P candidate, ToDoubleFunction<P> seconds,
            BiPredicate<P, P> preservesContract) {
        checkCancelled();
        double base = seconds.applyAsDouble(reference);
        double trial = seconds.applyAsDouble(candidate);
        double saving = base - trial;
        // The contract predicate runs only when there is a finite saving above 1e-8.
        if (!Double.isFinite(base) || !Double.isFinite(trial) || saving <= 1e-8)
            return new Selection<>(reference, Decision.NO_GAIN, 0);
        boolean preserves = preservesContract.test(reference, candidate);
        checkCancelled();
        return preserves
                ? new Selection<>(candidate, Decision.IMPROVED, saving)
                : new Selection<>(reference, Decision.CONTRACT_MISMATCH, 0);
    }

    static <T> Result<T> improve(List<T> reference,
                                 ToDoubleFunction<T> initialCost,
                                 ToDoubleBiFunction<T, T> cost) {
        return improve(reference, initialCost, cost, null);
    }

    static <T> Result<T> improve(List<T> reference,
                                 ToDoubleFunction<T> initialCost,
                                 ToDoubleBiFunction<T, T> cost,
                                 RoutingCostBatch workers) {
        // The search edits a copy and returns an unmodifiable copy, so the reference list is never
        // changed.
        ArrayList<T> order = new ArrayList<>(reference);
        int evaluations = 0, edits = 0;
        for (int pass = 0; pass < 2; pass++) {
            boolean changed = false;
            for (int i = 0; i < order.size() - 1; i++) {
                checkCancelled();
                // saving starts at 1e-8, so only gains strictly above it are applied. at is a copy
                // of i that the lambda can capture.
                int best = -1; boolean swap = false; double saving = 1e-8; int at = i;
                // count equals the number of inner-loop j values, capped at half the remaining
                // budget. The budget check in the loop returns before the loop reads past the
                // batch.
                int count = Math.min(Math.min(order.size() - 1, i + WINDOW + 1) - (i + 1),
                        (MAX_EVALUATIONS - evaluations) / 2);
                Scores[] batch = workers == null ? null
                        : workers.evaluate(count, offset -> scores(order, at, at + 1 + offset,
                        initialCost, cost));
                // j stays below size-1 because scores reads the block after j. With size 5 and
                // i=0, j runs 1 to 3, so the last block is never moved or swapped.
                for (int j = i + 1; j < Math.min(order.size() - 1, i + WINDOW + 1); j++) {
                    // Stop once the evaluation budget is exhausted.
                    if (evaluations + 2 > MAX_EVALUATIONS) return new Result<>(List.copyOf(order), evaluations, edits);
                    Scores score = batch == null ? scores(order, i, j, initialCost, cost)
                            : batch[j - i - 1];
                    evaluations++;
                    // On equal savings the earlier j wins, because the comparisons are strict.
                    if (score.relocate() > saving) { saving = score.relocate(); best = j; swap = false; }
                    // Swapping adjacent blocks is the same as relocating, so swaps are scored only
                    // when j>i+1. The NaN swap score for adjacent pairs never compares greater.
                    if (j > i + 1 && score.swap() > saving) { saving = score.swap(); best = j; swap = true; }
                    evaluations++;
                }
                if (best >= 0) {
                    if (swap) {
                        T a = order.get(i); order.set(i, order.get(best)); order.set(best, a);
                    } else order.add(i, order.remove(best));
                    edits++; changed = true;
                }
            }
            if (!changed) break;
        }
        return new Result<>(List.copyOf(order), evaluations, edits);
    }

    /**
     * Returns savings (old cost minus new cost) for moving b in front of a and for swapping a with
     * b. Only the edges that change are summed. For example, old edges 3+4+5 and new edges 2+1+6
     * give a relocate saving of 3.
     */
    private static <T> Scores scores(List<T> order, int i, int j,
                                     ToDoubleFunction<T> initialCost, ToDoubleBiFunction<T, T> cost) {
        T before = i == 0 ? null : order.get(i - 1), a = order.get(i), b = order.get(j), after = order.get(j + 1);
        double oldRelocate = edge(before, a, initialCost, cost) + cost.applyAsDouble(order.get(j - 1), b) + cost.applyAsDouble(b, after);
        double newRelocate = edge(before, b, initialCost, cost) + cost.applyAsDouble(b, a) + cost.applyAsDouble(order.get(j - 1), after);
        // When the blocks are adjacent, the block before b is a itself, so the edges are
        // recomputed without a double-counted edge.
        if (j == i + 1) {
            oldRelocate = edge(before, a, initialCost, cost) + cost.applyAsDouble(a, b) + cost.applyAsDouble(b, after);
            newRelocate = edge(before, b, initialCost, cost) + cost.applyAsDouble(b, a) + cost.applyAsDouble(a, after);
        }
        double swap = Double.NaN;
        if (j > i + 1) {
            T next = order.get(i + 1), previous = order.get(j - 1);
            double oldSwap = edge(before, a, initialCost, cost) + cost.applyAsDouble(a, next)
                    + cost.applyAsDouble(previous, b) + cost.applyAsDouble(b, after);
            double newSwap = edge(before, b, initialCost, cost) + cost.applyAsDouble(b, next)
                    + cost.applyAsDouble(previous, a) + cost.applyAsDouble(a, after);
            swap = oldSwap - newSwap;
        }
        return new Scores(oldRelocate - newRelocate, swap);
    }

    private static <T> double edge(T before, T target, ToDoubleFunction<T> initialCost, ToDoubleBiFunction<T, T> cost) {
        // A null predecessor means target is first in the order, so its start cost applies.
        return before == null ? initialCost.applyAsDouble(target) : cost.applyAsDouble(before, target);
    }

    private static void checkCancelled() {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException("Cut route search cancelled");
    }

    private CutRouting() {}
}
