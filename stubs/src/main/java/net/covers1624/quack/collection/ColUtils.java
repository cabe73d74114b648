/*
 * Stand-in for the Quack library's ColUtils, which is not fetched here: only the members this
 * project calls, handing the work to java.util.stream.
 */
package net.covers1624.quack.collection;

import java.util.function.Predicate;
import java.util.stream.StreamSupport;

public final class ColUtils {

    private ColUtils() {
    }

    public static <T> boolean anyMatch(Iterable<T> itr, Predicate<? super T> pred) {
        return StreamSupport.stream(itr.spliterator(), false).anyMatch(pred);
    }

    public static <T> boolean allMatch(Iterable<T> itr, Predicate<? super T> pred) {
        return StreamSupport.stream(itr.spliterator(), false).allMatch(pred);
    }
}
