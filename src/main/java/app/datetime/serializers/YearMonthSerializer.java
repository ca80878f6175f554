/*
 * Serializes java.time.YearMonth for Jackson either as a two-number array of year and month or as
 * a string. serialize picks the shape from useTimestamp, and serializeWithType takes it from the
 * prefix the type serializer opens after asking getJsonShape. Both paths share
 * writeYearMonthFields for the array contents. String output uses the configured formatter when
 * set and YearMonth.toString otherwise. withFormat returns a new configured instance instead of
 * changing this one.
 */
package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;

import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import com.fasterxml.jackson.core.type.WritableTypeId;

@SuppressWarnings("serial")
public class YearMonthSerializer
    extends DateTimeSerializerBase<YearMonth>
{
    /**
     * Shared default instance with no formatter, so string output falls back to toString.
     */
    public final static YearMonthSerializer INSTANCE = new YearMonthSerializer();

    protected YearMonthSerializer() {
        this(null);
    }

    @Override
    protected JsonToken getJsonShape(SerializerProvider provider) {
        return useTimestamp(provider) ? JsonToken.START_ARRAY
                : JsonToken.VALUE_STRING;
    }

    /**
     * Writes only the inner numbers; callers own the array markers, which lets the typed path
     * leave them to the type serializer. Year 2000, month 3 emits 2000 then 3.
     */
    protected void writeYearMonthFields(YearMonth value,
            com.fasterxml.jackson.core.JsonGenerator g, SerializerProvider provider)
        throws IOException
    {
        g.writeNumber(value.getYear());
        g.writeNumber(value.getMonthValue());
    }

    @Override
    public void serialize(YearMonth value0, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider provider) throws IOException
    {
        if (useTimestamp(provider)) {
            g.writeStartArray();
            writeYearMonthFields(value0, g, provider);
            g.writeEndArray();
            return;
        }
        // With no formatter, year 2000, month 3 becomes "2000-03".
        g.writeString((this.formatter == null)
                ? value0.toString()
                : value0.format(this.formatter));
    }

    @Override
    public void serializeWithType(YearMonth value0, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider serializers, TypeSerializer typeSer)
        throws IOException
    {
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(g, typeSer.typeId(value0, getJsonShape(serializers)));
        // The branch follows the shape the type serializer opened, so the contents always match
        // its prefix.
        if (typeIdDef.valueShape == JsonToken.START_ARRAY) {
            writeYearMonthFields(value0, g, serializers);
        } else {
            g.writeString((this.formatter == null)
                    ? value0.toString()
                    : value0.format(this.formatter));
        }
        typeSer.writeTypeSuffix(g, typeIdDef);
    }

    @Override
    protected YearMonthSerializer withFormat(Boolean useTimestampb,
            DateTimeFormatter dtf, JsonFormat.Shape shapeb) {
        return new YearMonthSerializer(this, useTimestampb, dtf);
    }

    public YearMonthSerializer(DateTimeFormatter f)
    {
        super(YearMonth.class, f);
    }

    private YearMonthSerializer(YearMonthSerializer base, Boolean useTimestamp,
            DateTimeFormatter dtf) {
        super(base, useTimestamp, dtf, null);
    }
}
