/*
 * Serializes OffsetTime for Jackson as an array of hour, minute, optional second and fraction and
 * offset, or as a single string. serialize and serializeWithType share writeTimeFields, which
 * leaves out trailing zero parts. The typed path takes its shape from the prefix the type
 * serializer opens after asking getJsonShape. String output uses the configured formatter or
 * OffsetTime.toString. withFormat and withLeniency return new copies through the four-argument
 * constructor rather than altering the shared instance.
 */
package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;

import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;

import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import com.fasterxml.jackson.core.type.WritableTypeId;

@SuppressWarnings("serial")
public class OffsetTimeSerializer
    extends DateTimeSerializerBase<OffsetTime>
{
    public final static OffsetTimeSerializer INSTANCE = new OffsetTimeSerializer();
    
    protected OffsetTimeSerializer()
    {
        super(OffsetTime.class);
    }

    /**
     * Only the numbers and offset are written here; callers open and close the array.
     */
    private final void writeTimeFields(OffsetTime value0,
            com.fasterxml.jackson.core.JsonGenerator g, SerializerProvider provider)
        throws IOException
    {
        g.writeNumber(value0.getHour());
        g.writeNumber(value0.getMinute());
        int sec = value0.getSecond();
        int nanos = value0.getNano();
        // Seconds are written when either seconds or nanos are non-zero, so 10:15 at +01:00 gives
        // [10,15,"+01:00"], while 10:15:00.25 forces the zero second in:
        // [10,15,0,fraction,"+01:00"].
        if ((sec > 0) || (nanos > 0)) {
            g.writeNumber(sec);
            if (nanos > 0) {
                // A fraction of 0.25 s is written as 250000000 with nanosecond output, or as 250
                // from MILLI_OF_SECOND otherwise.
                if (useNanoseconds(provider)) {
                    g.writeNumber(nanos);
                } else {
                    g.writeNumber(value0.get(ChronoField.MILLI_OF_SECOND));
                }
            }
        }
        // The offset is always the last element, as ZoneOffset text such as "+01:00", or "Z" for a
        // zero offset.
        g.writeString(value0.getOffset().toString());
    }

    @Override
    protected JsonToken getJsonShape(SerializerProvider provider) {
        return useTimestamp(provider) ? JsonToken.START_ARRAY
                : JsonToken.VALUE_STRING;
    }

    @Override
    protected DateTimeSerializerBase<?> withLeniency(Boolean useTimestamp, Boolean leniencyb) {
        return new OffsetTimeSerializer(this, useTimestampOverride, leniencyb, this.formatter);
    }

    @Override
    public void serialize(OffsetTime value0, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider provider) throws IOException {
        if (useTimestamp(provider)) {
            g.writeStartArray();
            writeTimeFields(value0, g, provider);
            g.writeEndArray();
        } else {
            g.writeString((this.formatter == null)
                    ? value0.toString()
                    : value0.format(this.formatter));
        }
    }

    @Override
    public void serializeWithType(OffsetTime value0, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider serializers, TypeSerializer typeSer)
        throws IOException
    {
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(g,
                typeSer.typeId(value0, getJsonShape(serializers)));
        // Follows the shape the type serializer actually opened, so the written contents always
        // match its prefix.
        if (typeIdDef.valueShape == JsonToken.START_ARRAY) {
            writeTimeFields(value0, g, serializers);
        } else {
            g.writeString((this.formatter == null)
                    ? value0.toString()
                    : value0.format(this.formatter));
        }
        typeSer.writeTypeSuffix(g, typeIdDef);
    }

    @Override
    protected OffsetTimeSerializer withFormat(Boolean useTimestampb,
            DateTimeFormatter dtf, JsonFormat.Shape shapeb) {
        return new OffsetTimeSerializer(this, useTimestampb, dtf);
    }


    protected OffsetTimeSerializer(OffsetTimeSerializer base,
            Boolean useTimestamp, DateTimeFormatter formatter) {
        this(base, useTimestamp, null, formatter);
    }

    protected OffsetTimeSerializer(OffsetTimeSerializer base,
            Boolean useTimestamp, Boolean leniencyb, DateTimeFormatter formatter) {
        super(base, useTimestamp, leniencyb, formatter, null);
    }
}
