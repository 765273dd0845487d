/*
 * Stand-in for a Cloud Firestore query (Firebase, a Google service that can't be reached here):
 * equality filters on (dotted) fields, ordering, a start-after cursor and a limit, run over the
 * in-memory database of FirebaseFirestore. Values are ordered as Firestore orders them: null,
 * booleans, numbers, dates, strings, references, lists, maps; ties go by document id.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Only whereEqualTo, orderBy, limit and startAfter exist here; Firestore also has range, array and
 * in filters, limitToLast and the other cursors.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    private record Filter(String field, Object value) {
    }

    private record Order(String field, Direction direction) {
    }

    final FirebaseFirestore firestore;
    final String path;
    private final List<Filter> filters;
    private final List<Order> orders;
    final DocumentSnapshot startAfter;
    final long limit;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, List.of(), List.of(), null, -1);
    }

    private Query(FirebaseFirestore firestore, String path, List<Filter> filters, List<Order> orders,
                  DocumentSnapshot startAfter, long limit) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orders = orders;
        this.startAfter = startAfter;
        this.limit = limit;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Filter> more = new ArrayList<>(filters);
        more.add(new Filter(FirebaseFirestore.fieldPath(field), CustomClassMapper.serialize(value)));
        return new Query(firestore, path, more, orders, startAfter, limit);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> more = new ArrayList<>(orders);
        more.add(new Order(FirebaseFirestore.fieldPath(field), direction));
        return new Query(firestore, path, filters, more, startAfter, limit);
    }

    public Query limit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Invalid Query. Query limit (" + limit
                    + ") is invalid. Limit must be positive.");
        }
        return new Query(firestore, path, filters, orders, startAfter, limit);
    }

    /** Starts after the given document, by the values it has for this query's orderBy fields. */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (!snapshot.exists()) {
            throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist for startAfter().");
        }
        for (Order order : orders) {
            if (snapshot.field(order.field()) == FirebaseFirestore.MISSING) {
                throw new IllegalArgumentException("Invalid query. You are trying to start or end a query using a "
                        + "document for which the field '" + order.field() + "' (used as the orderBy) does not exist.");
            }
        }
        return new Query(firestore, path, filters, orders, snapshot, limit);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> documents = firestore.run(this);
        return FirebaseFirestore.deliver(new QuerySnapshot(this, documents, DocumentChange.between(null, documents)), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.watch(null, this, listener);
    }

    // ---- evaluation, used by FirebaseFirestore ----

    /** Whether a document passes the filters and has every orderBy field. */
    boolean matches(Map<String, Object> data) {
        for (Filter filter : filters) {
            Object value = FirebaseFirestore.getField(data, filter.field());
            if (value == FirebaseFirestore.MISSING || compareValues(value, filter.value()) != 0) {
                return false;
            }
        }
        for (Order order : orders) {
            if (FirebaseFirestore.getField(data, order.field()) == FirebaseFirestore.MISSING) {
                return false;
            }
        }
        return true;
    }

    int compare(DocumentSnapshot first, DocumentSnapshot second) {
        Direction last = Direction.ASCENDING;
        for (Order order : orders) {
            int result = compareValues(first.field(order.field()), second.field(order.field()));
            if (result != 0) {
                return order.direction() == Direction.ASCENDING ? result : -result;
            }
            last = order.direction();
        }
        int result = first.getId().compareTo(second.getId());
        return last == Direction.ASCENDING ? result : -result;
    }

    /**
     * Firestore also has byte arrays (ranked between strings and references) and geo points
     * (between references and lists); here any unlisted type falls into the map rank, and
     * compareValues then treats two such values as equal.
     */
    private static int rank(Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value instanceof Number) {
            return 2;
        } else if (value instanceof Date) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        } else if (value instanceof DocumentReference) {
            return 5;
        } else if (value instanceof List) {
            return 6;
        } else {
            return 7;
        }
    }

    static int compareValues(Object first, Object second) {
        int rank = Integer.compare(rank(first), rank(second));
        if (rank != 0) {
            return rank;
        }
        if (first instanceof Boolean a) {
            return a.compareTo((Boolean) second);
        } else if (first instanceof Long a && second instanceof Long b) {
            return a.compareTo(b);
        } else if (first instanceof Number a) {
            // Double.compare puts NaN above every number, whereas Firestore orders NaN below all
            // numbers; a Long against a Double is compared as doubles, which loses exactness
            // beyond 2^53, while Firestore compares mixed integers and doubles exactly.
            return Double.compare(a.doubleValue(), ((Number) second).doubleValue());
        } else if (first instanceof Date a) {
            return a.compareTo((Date) second);
        } else if (first instanceof String a) {
            return a.compareTo((String) second);
        } else if (first instanceof DocumentReference a) {
            // References are compared as whole path strings; Firestore compares them segment by
            // segment, which orders differently when a segment holds a character below '/'.
            return a.getPath().compareTo(((DocumentReference) second).getPath());
        } else if (first instanceof List<?> a) {
            List<?> b = (List<?>) second;
            for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
                int result = compareValues(a.get(i), b.get(i));
                if (result != 0) {
                    return result;
                }
            }
            return Integer.compare(a.size(), b.size());
        } else if (first instanceof Map<?, ?> a) {
            Iterator<Map.Entry<Object, Object>> i = new TreeMap<Object, Object>(a).entrySet().iterator();
            Iterator<Map.Entry<Object, Object>> j = new TreeMap<Object, Object>((Map<?, ?>) second).entrySet().iterator();
            while (i.hasNext() && j.hasNext()) {
                Map.Entry<Object, Object> x = i.next();
                Map.Entry<Object, Object> y = j.next();
                int result = ((String) x.getKey()).compareTo((String) y.getKey());
                if (result == 0) {
                    result = compareValues(x.getValue(), y.getValue());
                }
                if (result != 0) {
                    return result;
                }
            }
            return Boolean.compare(i.hasNext(), j.hasNext());
        }
        return 0;
    }
}
