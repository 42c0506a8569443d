/*
 * Stand-in for Realm's RealmQuery (Realm runs only on Android): filters the stored objects of one
 * class, or of a RealmResults, by their public fields ("link.field" follows a link). Conditions are
 * joined by AND; or() starts an alternative within the current group, as in Realm. Sorting puts
 * nulls first when ascending and orders text alphabetically.
 */
package io.realm;

import java.lang.reflect.Field;
import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

public class RealmQuery<E extends RealmObject> {
    private static final Collator TEXT = Collator.getInstance(Locale.ROOT);

    private final RealmStore store;
    private final Class<E> type;
    /** The objects to search when the query comes from a RealmResults; null for the whole class. */
    private final List<E> source;
    /** Open groups, innermost first; each is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(RealmStore store, Class<E> type, List<E> source) {
        this.store = store;
        this.type = type;
        this.source = source;
        groups.push(newGroup());
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        Field[] path = path(fieldName);
        // A value of another type than the field never matches here, where Realm throws
        // IllegalArgumentException for the mismatch.
        return add(row -> same(value(row, path), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Object value) {
        Field[] path = path(fieldName);
        return add(row -> !same(value(row, path), value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Object value) {
        return compared(fieldName, value, c -> c >= 0);
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Object value) {
        return compared(fieldName, value, c -> c <= 0);
    }

    public RealmQuery<E> lessThan(String fieldName, Object value) {
        return compared(fieldName, value, c -> c < 0);
    }

    public RealmQuery<E> isNull(String fieldName) {
        Field[] path = path(fieldName);
        return add(row -> value(row, path) == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        Field[] path = path(fieldName);
        return add(row -> value(row, path) != null);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        return add(anyOf(groups.pop()));
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field[] path = path(fieldName);
        Comparator<Object> by = (a, b) -> orderOf(value(a, path), value(b, path));
        if (sortOrder == Sort.DESCENDING) {
            by = by.reversed();
        }
        order = order == null ? by : order.thenComparing(by);
        return this;
    }

    public RealmResults<E> findAll() {
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup() without endGroup()");
        }
        Predicate<Object> match = anyOf(groups.peek());
        List<E> found = new ArrayList<>();
        for (E row : source != null ? source : store.rows(type)) {
            if (row.store == store && match.test(row)) {
                found.add(row);
            }
        }
        if (order != null) {
            found.sort(order);
        }
        return new RealmResults<>(store, type, found);
    }

    private RealmQuery<E> compared(String fieldName, Object value, IntPredicate test) {
        Field[] path = path(fieldName);
        return add(row -> {
            Object field = value(row, path);
            return field != null && value != null && test.test(compare(field, value));
        });
    }

    private RealmQuery<E> add(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private static Predicate<Object> anyOf(List<List<Predicate<Object>>> group) {
        return row -> {
            for (List<Predicate<Object>> all : group) {
                if (all.stream().allMatch(condition -> condition.test(row))) {
                    return true;
                }
            }
            return false;
        };
    }

    private Field[] path(String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> owner = type;
        for (int i = 0; i < names.length; i++) {
            try {
                // Only public fields are found here; Realm also queries private persisted fields.
                path[i] = owner.getField(names[i]);
            } catch (NoSuchFieldException e) {
                throw new IllegalArgumentException("No field '" + fieldName + "' in " + type.getSimpleName());
            }
            owner = path[i].getType();
        }
        return path;
    }

    private static Object value(Object row, Field[] path) {
        Object value = row;
        for (Field field : path) {
            if (value == null) {
                return null;
            }
            value = RealmStore.read(field, value);
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compare(a, b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static int orderOf(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof String ? TEXT.compare(a, b) : compare(a, b);
    }
}
