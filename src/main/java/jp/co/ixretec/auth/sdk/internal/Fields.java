/*
 * Wraps a decoded JSON object and reads typed values out of it by key. The plain getters throw
 * IllegalArgumentException when a value is missing, while the opt variants return null instead.
 * Strings come from toString on any value and integers from any Number, and nested objects are
 * wrapped again through object or optObject.
 */
package jp.co.ixretec.auth.sdk.internal;

import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Field accessors over a loosely-typed JSON object.
 *
 * <p>A missing required field raises an {@link IllegalArgumentException}.</p>
 */
public final class Fields {

    /**
     * Holds the map passed to of as is; nothing is copied.
     */
    private final Map<?, ?> map;

    private Fields(Map<?, ?> map) {
        this.map = map;
    }

    public static Fields of(@Nullable Object value) {
        if (value instanceof Map<?, ?> m) {
            return new Fields(m);
        }
        throw new IllegalArgumentException("Expected a JSON object");
    }

    public boolean has(String name) {
        // A key present with JSON null counts the same as an absent key.
        return map.get(name) != null;
    }

    public String string(String name) {
        var value = optString(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return value;
    }

    public @Nullable String optString(String name) {
        var value = map.get(name);
        // Any non-null value is turned into text with toString, so the number 42 reads as "42".
        return value == null ? null : value.toString();
    }

    public UUID uuid(String name) {
        // A malformed UUID also ends in IllegalArgumentException, the same type as a missing
        // field.
        return UUID.fromString(string(name));
    }

    public @Nullable UUID optUuid(String name) {
        var value = optString(name);
        return value == null ? null : UUID.fromString(value);
    }

    public Instant instant(String name) {
        // Malformed text throws DateTimeParseException rather than IllegalArgumentException.
        return Instant.parse(string(name));
    }

    public @Nullable Instant optInstant(String name) {
        var value = optString(name);
        return value == null ? null : Instant.parse(value);
    }

    public int integer(String name) {
        var value = optInteger(name);
        if (value == null) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return value;
    }

    public @Nullable Integer optInteger(String name) {
        var value = map.get(name);
        // Only JSON numbers count: the string "5" gives null, and 2.9 is cut to 2 by intValue.
        return value instanceof Number n ? n.intValue() : null;
    }

    public boolean bool(String name) {
        // Only a real Boolean true gives true; a missing value or the string "true" gives false.
        return Boolean.TRUE.equals(map.get(name));
    }

    public Fields object(String name) {
        // A missing value or one that is not an object throws through of.
        return Fields.of(map.get(name));
    }

    public @Nullable Fields optObject(String name) {
        var value = map.get(name);
        return value instanceof Map<?, ?> m ? new Fields(m) : null;
    }

    public List<?> list(String name) {
        var value = map.get(name);
        // A missing value or one that is not a list gives an empty immutable list.
        return value instanceof List<?> l ? l : List.of();
    }

    /**
     * Unknown values become {@code UNKNOWN}.
     */
    public <E extends Enum<E>> E enumValue(String name, Class<E> type) {
        var value = optEnumValue(name, type);
        if (value == null) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return value;
    }

    public <E extends Enum<E>> @Nullable E optEnumValue(String name, Class<E> type) {
        var value = optString(name);
        if (value == null) {
            return null;
        }
        try {
            // Upper-casing with Locale.ROOT lets "pending" match PENDING whatever the default
            // locale is.
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            // The enum type must declare an UNKNOWN constant, or this call throws
            // IllegalArgumentException as well.
            return Enum.valueOf(type, "UNKNOWN");
        }
    }
}
