/*
 * Stand-in for the com.afollestad.ason library, which the package registries do not serve.
 * Own code on Android's org.json, written from the app's call sites; only what the app uses.
 */
package com.afollestad.ason;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A JSON object backed by an org.json {@link JSONObject}, plus reflection-based conversion between
 * JSON objects and plain Java objects.
 *
 * <p>Values are stored in their org.json form. Reading a nested object gives an {@code Ason} and
 * reading a nested array gives an {@link AsonArray}; both are live views of the same storage, as is
 * {@link #toStockJson()}. JSON null reads as {@code null}. Keys are used exactly as given: a dot in
 * a key is part of the key.</p>
 *
 * <p>The typed getters ({@link #getString}, {@link #getInt}, {@link #getBool}, ...) answer their
 * default for a missing key or JSON null, and throw {@link ClassCastException} when the key holds
 * a value of another JSON type (numbers convert between each other).</p>
 */
public class Ason {

    /**
     * Fields taking part in conversion, per class, superclass fields first.
     */
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final JSONObject json;

    public Ason() {
        this.json = new JSONObject();
    }

    /**
     * Parses JSON object text. Null or blank text gives an empty object; any other text that is
     * not a JSON object throws IllegalArgumentException.
     */
    public Ason(String text) {
        if (text == null || text.trim().isEmpty()) {
            this.json = new JSONObject();
            return;
        }
        try {
            this.json = new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps an existing object without copying it.
     */
    Ason(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    // ---------------------------------------------------------------- reading

    /**
     * The value of the key: String, Boolean, Integer, Long, Double, Ason (object) or AsonArray
     * (array); null when the key is missing or holds JSON null. The result is cast to the type the
     * caller expects.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) wrap(raw(key));
    }

    /**
     * As {@link #get(String)}, with defaultValue for a missing key or JSON null.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value = wrap(raw(key));
        return value != null ? (T) value : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = raw(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof String)) {
            throw wrongType(key, value, "a string");
        }
        return (String) value;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        Number value = number(key);
        return value != null ? value.intValue() : defaultValue;
    }

    public boolean getBool(String key) {
        return getBool(key, false);
    }

    public boolean getBool(String key, boolean defaultValue) {
        Object value = raw(key);
        if (value == null) {
            return defaultValue;
        }
        if (!(value instanceof Boolean)) {
            throw wrongType(key, value, "a boolean");
        }
        return (Boolean) value;
    }

    public double getDouble(String key) {
        Number value = number(key);
        return value != null ? value.doubleValue() : 0d;
    }

    public float getFloat(String key) {
        Number value = number(key);
        return value != null ? value.floatValue() : 0f;
    }

    /**
     * The nested object under the key, as a live view, or null when the key is missing or null.
     */
    public Ason getJsonObject(String key) {
        Object value = raw(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            throw wrongType(key, value, "an object");
        }
        return new Ason((JSONObject) value);
    }

    /**
     * The nested array under the key, as a live view, or null when the key is missing or null.
     */
    public AsonArray getJsonArray(String key) {
        Object value = raw(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof JSONArray)) {
            throw wrongType(key, value, "an array");
        }
        return new AsonArray((JSONArray) value);
    }

    /**
     * A new list holding the items of the array under the key, each converted to itemType, or null
     * when the key is missing or null.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, Class<T> itemType) {
        Object value = raw(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof JSONArray)) {
            throw wrongType(key, value, "an array");
        }
        JSONArray array = (JSONArray) value;
        List<T> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add((T) convert(array.opt(i), itemType));
        }
        return list;
    }

    /**
     * False for a missing key and for a key holding JSON null.
     */
    public boolean has(String key) {
        return raw(key) != null;
    }

    /**
     * True for a missing key and for a key holding JSON null.
     */
    public boolean isNull(String key) {
        return raw(key) == null;
    }

    // ---------------------------------------------------------------- writing

    /**
     * Stores under the key: no value stores an empty array, a lone null stores JSON null, one value
     * stores that value, several values store an array of them. Ason, AsonArray, JSONObject and
     * JSONArray values nest; other objects are serialised field by field, as
     * {@link #serialize(Object)} does.
     */
    public Ason put(String key, Object... values) {
        Object value;
        if (values == null) {
            value = JSONObject.NULL;
        } else if (values.length == 1) {
            value = toStock(values[0]);
        } else {
            JSONArray array = new JSONArray();
            for (Object item : values) {
                array.put(toStock(item));
            }
            value = array;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("cannot put \"" + key + "\": " + e.getMessage(), e);
        }
        return this;
    }

    public Ason remove(String key) {
        json.remove(key);
        return this;
    }

    // ---------------------------------------------------------------- views

    /**
     * The backing org.json object itself: changes made through it show in this Ason.
     */
    public JSONObject toStockJson() {
        return json;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    // ---------------------------------------------------------------- conversion

    /**
     * Builds an object of the given class from JSON: {@code JSONObject.class} gives the backing
     * object, {@code Ason.class} the Ason itself. Any other class needs a no-argument constructor
     * (it may be private); every field that is not static, transient, synthetic or
     * {@link AsonIgnore}d is read from the key of its {@link AsonName} or its own name, private and
     * superclass fields included. Keys the class does not declare are ignored, and fields whose key
     * is missing keep the value the constructor gave them. Field types: boolean, int, long, float,
     * double and their boxes, String (other values as their JSON text), Ason, JSONObject, nested
     * classes (from objects), and Object, which takes a string, number, boolean, Ason for an
     * object or Object[] for an array (items converted the same way). A value that does not fit
     * its field throws IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static <T> T deserialize(Ason json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        if (cls == Ason.class) {
            return (T) json;
        }
        return (T) convert(json.json, cls);
    }

    /**
     * As {@link #deserialize(Ason, Class)}, from JSON object text (parsed as
     * {@link #Ason(String)} does). Null text gives null.
     */
    public static <T> T deserialize(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        return deserialize(new Ason(json), cls);
    }

    /**
     * The fields of an object as JSON, superclass fields first, under the same names and with the
     * same exclusions as {@link #deserialize(Ason, Class)}. Null fields are left out. Values are
     * stored as {@link #put} stores them. An Ason is returned as it is; null gives null.
     */
    public static Ason serialize(Object object) {
        if (object == null) {
            return null;
        }
        if (object instanceof Ason) {
            return (Ason) object;
        }
        return new Ason(fieldsToJson(object));
    }

    // ---------------------------------------------------------------- internals

    /**
     * The stored value, with JSON null read as null.
     */
    private Object raw(String key) {
        if (key == null) {
            return null;
        }
        Object value = json.opt(key);
        return value == JSONObject.NULL ? null : value;
    }

    private Number number(String key) {
        Object value = raw(key);
        if (value == null) {
            return null;
        }
        if (!(value instanceof Number)) {
            throw wrongType(key, value, "a number");
        }
        return (Number) value;
    }

    private static ClassCastException wrongType(String key, Object value, String expected) {
        return new ClassCastException("\"" + key + "\" holds " + value.getClass().getSimpleName()
                + " " + value + ", not " + expected);
    }

    /**
     * org.json value to what readers get: objects and arrays wrapped, JSON null as null.
     */
    static Object wrap(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return new Ason((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return new AsonArray((JSONArray) value);
        }
        return value;
    }

    /**
     * Any value to its org.json form.
     */
    private static Object toStock(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return JSONObject.NULL;
        }
        if (value instanceof Ason) {
            return ((Ason) value).json;
        }
        if (value instanceof AsonArray) {
            return ((AsonArray) value).toStockJson();
        }
        if (value instanceof JSONObject || value instanceof JSONArray || value instanceof String
                || value instanceof Boolean || value instanceof Number) {
            return value;
        }
        return fieldsToJson(value);
    }

    private static void putStock(JSONObject object, String key, Object stockValue) {
        try {
            object.put(key, stockValue);
        } catch (JSONException e) {
            throw new IllegalArgumentException("cannot put \"" + key + "\": " + e.getMessage(), e);
        }
    }

    private static JSONObject fieldsToJson(Object object) {
        JSONObject out = new JSONObject();
        for (Field field : fieldsOf(object.getClass())) {
            Object value;
            try {
                value = field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot read field " + field, e);
            }
            if (value != null) {
                putStock(out, keyOf(field), toStock(value));
            }
        }
        return out;
    }

    /**
     * A stored org.json value converted to the given type.
     */
    private static Object convert(Object value, Class<?> type) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (type == Object.class) {
            return plain(value);
        }
        if (type == String.class || type == CharSequence.class) {
            return value instanceof String ? value : value.toString();
        }
        if (type == Ason.class) {
            if (value instanceof JSONObject) {
                return new Ason((JSONObject) value);
            }
        } else if (type == JSONObject.class) {
            if (value instanceof JSONObject) {
                return value;
            }
        } else if (type == boolean.class || type == Boolean.class) {
            if (value instanceof Boolean) {
                return value;
            }
        } else if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
            if (value instanceof Number) {
                return toNumber((Number) value, type);
            }
        } else if (value instanceof JSONObject) {
            return toObject((JSONObject) value, type);
        }
        throw new IllegalArgumentException("cannot read " + value.getClass().getSimpleName() + " "
                + value + " as " + type.getName());
    }

    /**
     * The form an Object field takes: objects as Ason, arrays as Object[].
     */
    private static Object plain(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject) {
            return new Ason((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object[] items = new Object[array.length()];
            for (int i = 0; i < items.length; i++) {
                items[i] = plain(array.opt(i));
            }
            return items;
        }
        return value;
    }

    private static Object toNumber(Number number, Class<?> type) {
        if (type == int.class || type == Integer.class) {
            return number.intValue();
        } else if (type == long.class || type == Long.class) {
            return number.longValue();
        } else if (type == double.class || type == Double.class) {
            return number.doubleValue();
        } else if (type == float.class || type == Float.class) {
            return number.floatValue();
        }
        throw new IllegalArgumentException("cannot read number " + number + " as " + type.getName());
    }

    private static Object toObject(JSONObject json, Class<?> type) {
        Object target = newInstance(type);
        for (Field field : fieldsOf(type)) {
            String key = keyOf(field);
            if (!json.has(key)) {
                continue;
            }
            Object value = json.opt(key);
            if (value == JSONObject.NULL && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(target, convert(value, field.getType()));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("cannot write field " + field, e);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("field " + field.getName() + " of "
                        + type.getName() + ": " + e.getMessage(), e);
            }
        }
        return target;
    }

    private static Object newInstance(Class<?> type) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            throw new IllegalArgumentException("cannot create abstract type " + type.getName());
        }
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no no-argument constructor", e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("constructor of " + type.getName() + " failed",
                    e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    private static String keyOf(Field field) {
        AsonName name = field.getAnnotation(AsonName.class);
        return name != null && !name.name().isEmpty() ? name.name() : field.getName();
    }

    /**
     * Instance fields of the class and its superclasses (up to Object or Ason), superclass fields
     * first, without static, transient, synthetic (for example an inner class's outer reference)
     * and ignored ones.
     */
    private static List<Field> fieldsOf(Class<?> type) {
        List<Field> cached = FIELDS.get(type);
        if (cached != null) {
            return cached;
        }
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class && c != Ason.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                        || field.isSynthetic() || field.isAnnotationPresent(AsonIgnore.class)) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        List<Field> result = Collections.unmodifiableList(fields);
        FIELDS.put(type, result);
        return result;
    }
}
