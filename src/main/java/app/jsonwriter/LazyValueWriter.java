package app.jsonwriter;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.SerializableString;

import generator.ValueGenerator;

import java.io.IOException;

import serialization.SerializationProvider;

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
    public final ValueGenerator<?> serializer;

    /**
     * {@code true} once {@link #writeValue} has been called.
     */
    protected boolean written = false;


    /**
     * Creates a writer whose value is produced by the given generator.
     */
    public LazyValueWriter(ValueGenerator<?> serializer)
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
            value = serializer.generate(bean);
        }
        return value;
    }

    /**
     * Marks the value as written and writes it, under its field name if one is set.
     */
    public void writeValue(JsonGenerator jGen, SerializationProvider provider, ValueWriterConfig context) throws IOException
    {
        written = true;
        if (jGen.n())
        {
            jGen.O0(value == null ? null : String.valueOf(value));
        } else
        {
            SerializableString fieldName = context.fieldName;
            if (fieldName == null)
                return;
            jGen.C0(fieldName);
            context.valueSerializer.serialize(value, jGen, provider);
        }
    }

    /**
     * Writes the value if it has been resolved and was written before or must always be written.
     * Returns {@code true} if the value has been written and {@code false} otherwise.
     */
    public boolean writeIfPresent(JsonGenerator jGen, SerializationProvider provider, ValueWriterConfig context) throws IOException
    {
        if (value != null && (written || context.alwaysWrite))
        {
            if (jGen.n())
            {
                jGen.P0(String.valueOf(value));
            } else
            {
                context.valueSerializer.serialize(value, jGen, provider);
            }
            return true;
        }
        return false;
    }

}
