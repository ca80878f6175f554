/*
 * Serializes java.time.MonthDay for Jackson either as a two-number array of month and day or as a
 * string. serialize picks the shape from useTimestamp, and serializeWithType takes it from the
 * prefix the type serializer opens after asking getJsonShape. Both paths share writeMonthDayFields
 * for the array contents. The string form uses the configured formatter when set and
 * MonthDay.toString otherwise. withFormat returns a new configured instance instead of changing
 * this one.
 */
package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;

import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.MonthDay;
import java.time.format.DateTimeFormatter;

import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import com.fasterxml.jackson.core.type.WritableTypeId;

@SuppressWarnings("serial")
public class MonthDaySerializer
    extends DateTimeSerializerBase<MonthDay>
{
    /**
     * Shared default instance with no formatter, so string output falls back to toString.
     */
    public final static MonthDaySerializer INSTANCE = new MonthDaySerializer();

    protected MonthDaySerializer() {
        this(null);
    }

    @Override
    protected JsonToken getJsonShape(SerializerProvider provider) {
        return useTimestamp(provider) ? JsonToken.START_ARRAY
                                       : JsonToken.VALUE_STRING;
    }

    /**
     * Writes only the inner numbers; callers own the array markers, which lets the typed path
     * leave opening and closing the array to the type serializer. Month 3, day 7 emits 3 then 7.
     */
    protected void writeMonthDayFields(MonthDay value,
            com.fasterxml.jackson.core.JsonGenerator g, SerializerProvider provider)
        throws IOException
    {
        g.writeNumber(value.getMonthValue());
        g.writeNumber(value.getDayOfMonth());
    }

    @Override
    public void serialize(MonthDay value0, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider provider) throws IOException
    {
        if (useTimestamp(provider)) {
            g.writeStartArray();
            writeMonthDayFields(value0, g, provider);
            g.writeEndArray();
            return;
        }
        // With no formatter, month 3, day 7 becomes "--03-07".
        g.writeString((this.formatter == null)
                ? value0.toString()
                : value0.format(this.formatter));
    }

    @Override
    public void serializeWithType(MonthDay value0, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider serializers, TypeSerializer typeSer)
        throws IOException
    {
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(g, typeSer.typeId(value0, getJsonShape(serializers)));
        // The branch follows the shape the type serializer actually opened, so the contents always
        // match the prefix it wrote.
        if (typeIdDef.valueShape == JsonToken.START_ARRAY) {
            writeMonthDayFields(value0, g, serializers);
        } else {
            g.writeString((this.formatter == null)
                    ? value0.toString()
                    : value0.format(this.formatter));

        }
        typeSer.writeTypeSuffix(g, typeIdDef);
    }

    @Override
    protected MonthDaySerializer withFormat(Boolean useTimestampb,
            DateTimeFormatter dtf, JsonFormat.Shape shapeb) {
        return new MonthDaySerializer(this, useTimestampb, dtf);
    }

    public MonthDaySerializer(DateTimeFormatter f)
    {
        super(MonthDay.class, f);
    }

    private MonthDaySerializer(MonthDaySerializer base, Boolean useTimestamp,
            DateTimeFormatter dtf) {
        super(base, useTimestamp, dtf, null);
    }
}
