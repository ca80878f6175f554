/*
 * Writes a Year as a bare integer when useTimestamp is on, and otherwise as a string from the
 * configured formatter or Year.toString. No array is involved, so getJsonShape reports
 * VALUE_NUMBER_INT for the numeric case. withFormat returns a new configured copy.
 */
package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;

import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.Year;
import java.time.format.DateTimeFormatter;

public class YearSerializer
    extends DateTimeSerializerBase<Year>
{
    /**
     * Shared default instance with no formatter.
     */
    public final static YearSerializer INSTANCE = new YearSerializer();

    protected YearSerializer() {
        this(null);
    }

    @Override
    protected JsonToken getJsonShape(SerializerProvider provider) {
        return useTimestamp(provider) ? JsonToken.VALUE_NUMBER_INT
                : JsonToken.VALUE_STRING;
    }

    @Override
    public void serialize(Year value0, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider provider) throws IOException
    {
        if (useTimestamp(provider)) {
            // Year 2000 is written as the number 2000 here, or as "2000" on the string path when
            // no formatter is set.
            g.writeNumber(value0.getValue());
            return;
        }
        g.writeString((this.formatter == null)
                ? value0.toString()
                : value0.format(this.formatter));
    }

    @Override
    protected YearSerializer withFormat(Boolean useTimestampb,
            DateTimeFormatter dtf, JsonFormat.Shape shapeb) {
        return new YearSerializer(this, useTimestampb, dtf);
    }

    public YearSerializer(DateTimeFormatter f) {
        super(Year.class, f);
    }

    protected YearSerializer(YearSerializer base, Boolean useTimestamp,
            DateTimeFormatter dtf) {
        super(base, useTimestamp, dtf, null);
    }
}
