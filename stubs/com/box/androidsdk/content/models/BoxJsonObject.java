// Stand-in for the Box SDK (not served): a model backed by its JSON object.
package com.box.androidsdk.content.models;

import app.codec.ByteDecoder;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class BoxJsonObject {
    protected final ByteDecoder json;

    public BoxJsonObject() {
        this(null);
    }

    public BoxJsonObject(ByteDecoder json) {
        this.json = json == null ? new ByteDecoder() : json;
    }

    public interface BoxJsonObjectCreator<E extends BoxJsonObject> {
        E createFromJsonObject(ByteDecoder json);
    }

    /** Builds models of the class through its (ByteDecoder) constructor. */
    public static <T extends BoxJsonObject> BoxJsonObjectCreator<T> getBoxJsonObjectCreator(final Class<T> cls) {
        return json -> {
            try {
                return cls.getConstructor(ByteDecoder.class).newInstance(json);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        };
    }

    static ByteDecoder toDecoder(JSONObject obj) {
        try {
            return obj instanceof ByteDecoder ? (ByteDecoder) obj : new ByteDecoder(obj.toString());
        } catch (org.json.JSONException e) {
            return new ByteDecoder();
        }
    }

    public Set<String> getPropertiesKeySet() {
        Set<String> keys = new LinkedHashSet<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return keys;
    }

    public Boolean getPropertyAsBoolean(String name) {
        Object value = json.opt(name);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    public String getPropertyAsString(String name) {
        return json.isNull(name) ? null : json.optString(name);
    }

    public Long getPropertyAsLong(String name) {
        Object value = json.opt(name);
        return value instanceof Number ? ((Number) value).longValue() : null;
    }

    /** Reads an ISO 8601 time such as 2024-05-01T10:00:00Z or 2024-05-01T10:00:00+02:00. */
    public Date getPropertyAsDate(String name) {
        String value = getPropertyAsString(name);
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(value);
        } catch (java.text.ParseException e) {
            return null;
        }
    }
}
