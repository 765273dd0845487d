/*
 * Stand-in for Realm (io.realm), which runs only on Android devices: reads the fields of stored objects
 * by name (Realm's field names are the Java field names, private or public, also from superclasses).
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;

final class ModelFields {
    /** The stored fields of a class by name: not static, transient or synthetic, as Realm ignores those. */
    private static final ClassValue<Map<String, Field>> FIELDS = new ClassValue<>() {
        @Override
        protected Map<String, Field> computeValue(Class<?> type) {
            Map<String, Field> fields = new LinkedHashMap<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Fields marked @Ignore are kept here, unlike Realm, which leaves them out of
                    // its schema, so here they can be queried and followed as links.
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        fields.putIfAbsent(field.getName(), field);
                    }
                }
            }
            return fields;
        }
    };

    private static final ClassValue<Optional<Field>> PRIMARY_KEYS = new ClassValue<>() {
        @Override
        protected Optional<Field> computeValue(Class<?> type) {
            return FIELDS.get(type).values().stream().filter(f -> f.isAnnotationPresent(PrimaryKey.class)).findFirst();
        }
    };

    /** Equal only to a key of the same object: the key of objects whose class has no primary key. */
    private record Identity(Object object) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Identity identity && identity.object == object;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(object);
        }
    }

    private ModelFields() {
    }

    /** The object's primary key value, or a key standing for the object itself when its class has none. */
    static Object key(RealmModel object) {
        return PRIMARY_KEYS.get(object.getClass())
                .map(field -> read(field, object))
                .orElseGet(() -> new Identity(object));
    }

    /**
     * The values at a dotted path such as "roomObject.order". A list on the way contributes all its
     * elements, and a null link gives a null value.
     */
    static List<Object> values(Object object, String path) {
        List<Object> values = List.of(object);
        for (String name : path.split("\\.")) {
            List<Object> next = new ArrayList<>();
            for (Object value : values) {
                Object fieldValue = value == null ? null : read(field(value.getClass(), name), value);
                if (fieldValue instanceof Collection<?> elements) {
                    next.addAll(elements);
                } else {
                    next.add(fieldValue);
                }
            }
            values = next;
        }
        return values;
    }

    /** The stored objects the object links to, directly or through a list. */
    static List<RealmModel> links(RealmModel object) {
        List<RealmModel> links = new ArrayList<>();
        for (Field field : FIELDS.get(object.getClass()).values()) {
            Object value = read(field, object);
            if (value instanceof RealmModel link) {
                links.add(link);
            } else if (value instanceof Collection<?> elements) {
                elements.stream().filter(RealmModel.class::isInstance).map(RealmModel.class::cast).forEach(links::add);
            }
        }
        return links;
    }

    /**
     * Points each of the object's links at current(link): a link that current makes null is set to null,
     * and taken out of a list.
     */
    @SuppressWarnings("unchecked")
    static void relink(RealmModel object, UnaryOperator<Object> current) {
        for (Field field : FIELDS.get(object.getClass()).values()) {
            Object value = read(field, object);
            if (value instanceof RealmModel && current.apply(value) != value) {
                try {
                    field.set(object, current.apply(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            } else if (value instanceof List<?> elements && elements.stream().anyMatch(e -> current.apply(e) != e)) {
                ((List<Object>) elements).replaceAll(current);
                elements.removeIf(Objects::isNull);
            }
        }
    }

    private static Field field(Class<?> type, String name) {
        Field field = FIELDS.get(type).get(name);
        if (field == null) {
            throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                    + type.getSimpleName() + "'.");
        }
        return field;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
