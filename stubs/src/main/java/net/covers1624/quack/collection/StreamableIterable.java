/*
 * Stand-in for the Quack library's StreamableIterable, which is not fetched here: only the members
 * this project calls, handing the work to java.util.stream.
 */
package net.covers1624.quack.collection;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class StreamableIterable<T> {

    private final Stream<T> stream;

    private StreamableIterable(Stream<T> stream) {
        this.stream = stream;
    }

    @SafeVarargs
    public static <T> StreamableIterable<T> of(T... values) {
        return new StreamableIterable<>(Arrays.stream(values));
    }

    public <R> StreamableIterable<R> map(Function<? super T, ? extends R> func) {
        return new StreamableIterable<>(stream.map(func));
    }

    public LinkedList<T> toLinkedList() {
        return stream.collect(Collectors.toCollection(LinkedList::new));
    }
}
