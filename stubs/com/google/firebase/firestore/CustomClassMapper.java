/*
 * Part of the Cloud Firestore stand-in (Firebase, a Google service that can't be reached here):
 * converts between objects and stored field values. Stored values are null, String, Boolean, Long,
 * Double, java.util.Date, DocumentReference, List and Map<String, Object>. An object's properties
 * are its public fields and its public getters and setters (getX/isX/setX give the property "x").
 */
package com.google.firebase.firestore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CustomClassMapper {
    private CustomClassMapper() {
    }

    /** A value as it will be stored (server timestamps stay placeholders until the commit). */
    static Object serialize(Object value) {
        return serialize(value, "", false);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> serializeDocument(Object data) {
        if (data == null) {
            throw new NullPointerException("Provided data must not be null.");
        }
        Object value = serialize(data);
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO "
                    + "object, but it was of type: " + data.getClass().getName());
        }
        return (Map<String, Object>) value;
    }

    private static Object serialize(Object value, String path, boolean inList) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof DocumentReference) {
            return value;
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Date date) {
            return new Date(date.getTime());
        } else if (value instanceof FieldValue) {
            if (inList) {
                throw new IllegalArgumentException("Invalid data. FieldValue.serverTimestamp() is not currently "
                        + "supported inside arrays (found in field " + path + ")");
            }
            return value;
        } else if (value instanceof Map<?, ?> map) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                if (!(entry.getKey() instanceof String key)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported (found in field "
                            + path + ")");
                }
                fields.put(key, serialize(entry.getValue(), child(path, key), false));
            }
            return fields;
        } else if (value instanceof List<?> list) {
            List<Object> values = new ArrayList<>();
            for (Object element : list) {
                values.add(serialize(element, path, true));
            }
            return values;
        } else if (value instanceof Enum<?> constant) {
            return constant.name();
        } else if (value instanceof Number || value instanceof Character || value instanceof Collection
                || value.getClass().isArray()) {
            throw new IllegalArgumentException("Unsupported type " + value.getClass().getName()
                    + " (found in field " + path + "); use Long, Double, String or List instead");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        // Fields and getters are read without looking at annotations, so @Exclude, @PropertyName
        // and @ServerTimestamp have no effect here, unlike Firestore, which honours them.
        for (Field field : value.getClass().getFields()) {
            if (isProperty(field)) {
                fields.put(field.getName(), serialize(read(field, value), child(path, field.getName()), false));
            }
        }
        for (Method method : value.getClass().getMethods()) {
            String property = getterProperty(method);
            if (property != null) {
                fields.put(property, serialize(read(method, value), child(path, property), false));
            }
        }
        return fields;
    }

    /** Fields as an object of the given class. */
    static <T> T deserialize(Map<String, Object> data, Class<T> type) {
        return type.cast(convert(data, type, ""));
    }

    /** A detached copy of a stored value, as handed out by snapshots. */
    static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new HashMap<>();
            map.forEach((key, child) -> copy.put((String) key, copy(child)));
            return copy;
        } else if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(child -> copy.add(copy(child)));
            return copy;
        }
        return value instanceof Date date ? new Date(date.getTime()) : value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object value, Type type, String path) {
        Class<?> raw = raw(type);
        if (value == null || raw == Object.class) {
            return copy(value);
        } else if (raw == String.class) {
            return expect(value, String.class, path);
        } else if (raw == Boolean.class || raw == boolean.class) {
            return expect(value, Boolean.class, path);
        } else if (raw == Long.class || raw == long.class) {
            return expect(value, Number.class, path).longValue();
        } else if (raw == Integer.class || raw == int.class) {
            // Narrows without a range check, so a stored 3000000000 becomes -1294967296; Firestore
            // instead throws for values outside the 32-bit range.
            return expect(value, Number.class, path).intValue();
        } else if (raw == Double.class || raw == double.class) {
            return expect(value, Number.class, path).doubleValue();
        } else if (raw == Float.class || raw == float.class) {
            return expect(value, Number.class, path).floatValue();
        } else if (raw == Short.class || raw == short.class) {
            return expect(value, Number.class, path).shortValue();
        } else if (raw == Byte.class || raw == byte.class) {
            return expect(value, Number.class, path).byteValue();
        } else if (raw == Number.class) {
            return expect(value, Number.class, path);
        } else if (raw == Date.class) {
            return new Date(expect(value, Date.class, path).getTime());
        } else if (raw == DocumentReference.class) {
            return expect(value, DocumentReference.class, path);
        } else if (Map.class.isAssignableFrom(raw)) {
            Map result = raw.isAssignableFrom(HashMap.class) ? new HashMap<>() : (Map) instantiate(raw);
            Type valueType = typeArgument(type, 1);
            Map<?, ?> source = expect(value, Map.class, path);
            for (Map.Entry<?, ?> entry : source.entrySet()) {
                String key = (String) entry.getKey();
                result.put(key, convert(entry.getValue(), valueType, child(path, key)));
            }
            return result;
        } else if (raw.isAssignableFrom(ArrayList.class)) {
            List<Object> result = new ArrayList<>();
            Type elementType = typeArgument(type, 0);
            for (Object element : expect(value, List.class, path)) {
                result.add(convert(element, elementType, path));
            }
            return result;
        } else if (raw.isEnum()) {
            return Enum.valueOf((Class) raw, expect(value, String.class, path));
        } else if (raw.isArray() || raw.isInterface() || raw.isPrimitive() || Collection.class.isAssignableFrom(raw)) {
            throw new RuntimeException("Class " + raw.getName() + " is not supported (found in field " + path + ")");
        }
        return fill(instantiate(raw), expect(value, Map.class, path), path);
    }

    /** Sets each field on the property of the same name; fields with no property are left out. */
    private static Object fill(Object bean, Map<?, ?> data, String path) {
        Map<String, Method> setters = new HashMap<>();
        for (Method method : bean.getClass().getMethods()) {
            if (!Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 1
                    && method.getName().length() > 3 && method.getName().startsWith("set") && !method.isBridge()) {
                setters.putIfAbsent(decapitalize(method.getName().substring(3)), method);
            }
        }
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String key = (String) entry.getKey();
            Method setter = setters.get(key);
            Field field = setter == null ? publicField(bean.getClass(), key) : null;
            if (setter == null && field == null) {
                // Skipped silently; Firestore also skips such a key by default but logs a warning
                // naming it and the class.
                continue;
            }
            Type type = setter != null ? setter.getGenericParameterTypes()[0] : field.getGenericType();
            Object value = convert(entry.getValue(), type, child(path, key));
            if (value == null && raw(type).isPrimitive()) {
                continue;
            }
            try {
                if (setter != null) {
                    setter.invoke(bean, value);
                } else {
                    field.set(bean, value);
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
        return bean;
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field field = type.getField(name);
            return isProperty(field) && !Modifier.isFinal(field.getModifiers()) ? field : null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static boolean isProperty(Field field) {
        int modifiers = field.getModifiers();
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }

    /** The property a public getter reads (getX or, for booleans, isX), or null if it is no getter. */
    private static String getterProperty(Method method) {
        String name = method.getName();
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || method.isBridge()
                || method.isSynthetic() || method.getReturnType() == void.class || name.equals("getClass")) {
            return null;
        } else if (name.length() > 3 && name.startsWith("get")) {
            return decapitalize(name.substring(3));
        } else if (name.length() > 2 && name.startsWith("is")
                && (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        // Keeps a name that opens with two capitals as it is, so getURL gives the property "URL";
        // Firestore lowercases every leading capital and would give "url".
        if (name.length() > 1 && Character.isUpperCase(name.charAt(0)) && Character.isUpperCase(name.charAt(1))) {
            return name;
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    private static Object read(Object member, Object target) {
        try {
            return member instanceof Field field ? field.get(target) : ((Method) member).invoke(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private static Object instantiate(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Class " + type.getName() + " does not define a no-argument constructor.");
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static <T> T expect(Object value, Class<T> type, String path) {
        if (!type.isInstance(value)) {
            throw new RuntimeException("Failed to convert value of type " + value.getClass().getName() + " to "
                    + type.getSimpleName() + " (found in field '" + path + "')");
        }
        return type.cast(value);
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class<?> c) {
            return c;
        } else if (type instanceof ParameterizedType p) {
            return raw(p.getRawType());
        } else if (type instanceof WildcardType w) {
            return raw(w.getUpperBounds()[0]);
        } else if (type instanceof TypeVariable<?> v) {
            return raw(v.getBounds()[0]);
        }
        return Object[].class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType p && p.getActualTypeArguments().length > index) {
            return p.getActualTypeArguments()[index];
        }
        return Object.class;
    }

    private static String child(String path, String key) {
        return path.isEmpty() ? key : path + "." + key;
    }
}
