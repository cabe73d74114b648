/*
 * Stand-in for the Quack library's FastStream, which is not fetched here: only the members this
 * project calls, handing the work to java.util.stream.
 */
package net.covers1624.quack.collection;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.Nullable;

public final class FastStream<T> {

    private final Stream<T> stream;

    private FastStream(Stream<T> stream) {
        this.stream = stream;
    }

    public static <T> FastStream<T> of(Iterable<T> itr) {
        return new FastStream<>(StreamSupport.stream(itr.spliterator(), false));
    }

    public FastStream<T> filter(Predicate<? super T> pred) {
        return new FastStream<>(stream.filter(pred));
    }

    public <R> FastStream<R> map(Function<? super T, ? extends R> func) {
        return new FastStream<>(stream.map(func));
    }

    public List<T> toList() {
        return stream.toList();
    }

    public <K, V> Map<K, V> toMap(Function<? super T, ? extends K> key, Function<? super T, ? extends V> value) {
        return stream.collect(Collectors.toMap(key, value));
    }

    /**
     * The only element, or null when there are none or more than one.
     */
    @Nullable
    public T onlyOrDefault() {
        Iterator<T> itr = stream.iterator();
        if (!itr.hasNext()) return null;

        T first = itr.next();
        return itr.hasNext() ? null : first;
    }
}
