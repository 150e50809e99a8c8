/*
 * List helpers that map or filter a list into a new ArrayList, or find its first match, using the
 * nested Function and Predicate interfaces.
 */
package app.form.util;

import java.util.ArrayList;
import java.util.List;

public class CollectionUtils {

    public static <T, V> List<V> mapList(List<T> list, Function<T, V> function) {
        List<V> result = new ArrayList<>();
        for (T e : list) {
            V value = function.apply(e);
            result.add(value);
        }
        return result;
    }

    /**
     * Returns null when nothing matches, which cannot be told apart from a matching null element.
     */
    public static <T> T findFirst(List<T> list, Predicate<T> predicate) {
        for (T e : list) {
            if (predicate.test(e)) return e;
        }
        return null;
    }

    /**
     * Gives the same result as filterList, which it delegates to.
     */
    public static <T> List<T> filterAll(List<T> list, Predicate<T> predicate) {
        return filterList(list, predicate);
    }

    public static <T> List<T> filterList(List<T> list, Predicate<T> predicate) {
        List<T> result = new ArrayList<>();
        for (T e : list) {
            if (predicate.test(e)) {
                result.add(e);
            }
        }
        return result;
    }


    public interface Function<T, V> {
        V apply(T value);
    }

    public interface Predicate<T> {
        boolean test(T value);
    }
}
