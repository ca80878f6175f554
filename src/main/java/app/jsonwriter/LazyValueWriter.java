package app.jsonwriter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;

import com.fasterxml.jackson.annotation.ObjectIdGenerator;
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter;

import java.io.IOException;

import com.fasterxml.jackson.databind.SerializerProvider;

/**
 * Holds a lazily resolved value and writes it either on its own or under its field name.
 */
public final class LazyValueWriter
{

    /**
     * The resolved value; {@code null} until it has been resolved.
     */
    public Object value;

    /**
     * Produces the value from a bean.
     */
    public final ObjectIdGenerator<?> serializer;

    /**
     * {@code true} once {@link #writeValue} has been called.
     */
    protected boolean written = false;


    /**
     * Creates a writer whose value is produced by the given generator.
     */
    public LazyValueWriter(ObjectIdGenerator<?> serializer)
    {
        this.serializer = serializer;
    }

    /**
     * Resolves the value once and returns the cached result afterwards.
     */
    public Object resolveValue(Object bean)
    {
        if (value == null)
        {
            value = serializer.generateId(bean);
        }
        return value;
    }

    /**
     * Marks the value as written and writes it, under its field name if one is set.
     */
    public void writeValue(JsonGenerator jGen, SerializerProvider provider, ObjectIdWriter context) throws IOException
    {
        written = true;
        if (jGen.canWriteObjectId())
        {
            jGen.writeObjectId(value == null ? null : String.valueOf(value));
        } else
        {
            SerializableString fieldName = context.propertyName;
            if (fieldName == null)
                return;
            jGen.writeFieldName(fieldName);
            context.serializer.serialize(value, jGen, provider);
        }
    }

    /**
     * Writes the value if it has been resolved and was written before or must always be written.
     * Returns {@code true} if the value has been written and {@code false} otherwise.
     */
    public boolean writeIfPresent(JsonGenerator jGen, SerializerProvider provider, ObjectIdWriter context) throws IOException
    {
        if (value != null && (written || context.alwaysAsId))
        {
            if (jGen.canWriteObjectId())
            {
                jGen.writeObjectRef(String.valueOf(value));
            } else
            {
                context.serializer.serialize(value, jGen, provider);
            }
            return true;
        }
        return false;
    }

}
