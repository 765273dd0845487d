/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: a query over the stored objects of
 * one class, or over earlier results. Conditions are combined with AND; sorts and distincts apply in the
 * order they were added (so a later sort decides first, and the earlier order breaks its ties).
 */
package io.realm;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class RealmQuery<E> {
    /** Realm orders strings alphabetically, a lower case letter before its upper case (aAbB...), as this does. */
    private static final Collator STRING_ORDER = Collator.getInstance(Locale.US);

    private final Realm realm;
    private final Class<E> type;
    private final Supplier<List<E>> source;
    private final List<Predicate<E>> conditions;
    private final List<Consumer<List<E>>> orderings;

    RealmQuery(Realm realm, Class<E> type, Supplier<List<E>> source) {
        this.realm = realm;
        this.type = type;
        this.source = source;
        this.conditions = new ArrayList<>();
        this.orderings = new ArrayList<>();
    }

    /** A copy, so that results keep the query they were found with. */
    private RealmQuery(RealmQuery<E> query) {
        this.realm = query.realm;
        this.type = query.type;
        this.source = query.source;
        this.conditions = List.copyOf(query.conditions);
        this.orderings = List.copyOf(query.orderings);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return anyValue(fieldName, stored -> same(fieldName, stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return anyValue(fieldName, stored -> same(fieldName, stored, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return anyValue(fieldName, stored -> same(fieldName, stored, value));
    }

    public RealmQuery<E> in(String fieldName, String[] values) {
        // An empty array matches no row here, unlike Realm, which throws IllegalArgumentException.
        return anyValue(fieldName, stored -> Arrays.stream(values).anyMatch(value -> same(fieldName, stored, value)));
    }

    public RealmQuery<E> in(String fieldName, Integer[] values) {
        return anyValue(fieldName, stored -> Arrays.stream(values).anyMatch(value -> same(fieldName, stored, value)));
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return anyValue(fieldName, Objects::nonNull);
    }

    /** Matches a non-empty string, or a list with elements. */
    public RealmQuery<E> isNotEmpty(String fieldName) {
        return anyValue(fieldName, stored -> stored != null && !"".equals(stored));
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(fieldName, Sort.ASCENDING);
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[] {fieldName}, new Sort[] {sortOrder});
    }

    /** Nulls come first in ascending order, last in descending order. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        String[] fields = fieldNames.clone();
        Sort[] orders = sortOrders.clone();
        orderings.add(rows -> rows.sort((a, b) -> {
            for (int i = 0; i < fields.length; i++) {
                int result = compare(first(a, fields[i]), first(b, fields[i]));
                if (result != 0) {
                    return orders[i] == Sort.DESCENDING ? -result : result;
                }
            }
            return 0;
        }));
        return this;
    }

    /** Keeps the first object for each value of the field. */
    public RealmQuery<E> distinct(String fieldName) {
        orderings.add(rows -> {
            Set<Object> seen = new HashSet<>();
            rows.removeIf(row -> !seen.add(first(row, fieldName)));
        });
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, type, new RealmQuery<>(this)::run);
    }

    public E findFirst() {
        List<E> rows = run();
        return rows.isEmpty() ? null : rows.get(0);
    }

    private List<E> run() {
        List<E> rows = new ArrayList<>(source.get());
        rows.removeIf(row -> !conditions.stream().allMatch(condition -> condition.test(row)));
        orderings.forEach(ordering -> ordering.accept(rows));
        return rows;
    }

    /** Adds the condition that one of the values at the field path passes the test. */
    private RealmQuery<E> anyValue(String fieldName, Predicate<Object> test) {
        // Field names and value types are checked only as rows are tested, so a query that tests
        // no rows never throws, and a type mismatch goes unnoticed where the stored value is null;
        // Realm checks both when the condition is added.
        conditions.add(row -> ModelFields.values(row, fieldName).stream().anyMatch(test));
        return this;
    }

    private static Object first(Object row, String fieldName) {
        List<Object> values = ModelFields.values(row, fieldName);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Integers match whatever their field's width; a value of another kind than the field's is an error. */
    private static boolean same(String fieldName, Object stored, Object value) {
        if (stored == null || value == null) {
            return stored == value;
        }
        if (stored instanceof Number number && value instanceof Number other) {
            return number.longValue() == other.longValue();
        }
        if (stored.getClass() != value.getClass()) {
            throw new IllegalArgumentException("Field '" + fieldName + "': type mismatch. Was "
                    + value.getClass().getSimpleName() + ", expected " + stored.getClass().getSimpleName() + ".");
        }
        return stored.equals(value);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String x && b instanceof String y) {
            return STRING_ORDER.compare(x, y);
        }
        if (a instanceof Number x && b instanceof Number y) {
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }
}
