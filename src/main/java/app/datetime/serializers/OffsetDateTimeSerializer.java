/*
 * Serializes OffsetDateTime through Jackson's InstantSerializerBase by handing it three accessors
 * and a default formatter. The accessors supply epoch milliseconds, epoch seconds and the
 * nanosecond part, and ISO_OFFSET_DATE_TIME is the default formatter. The base class chooses
 * between numeric and string output. withFeatures and withFormat return new configured copies
 * through the protected constructors.
 */
package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializerBase;

@SuppressWarnings("serial")
public class OffsetDateTimeSerializer
    extends InstantSerializerBase<OffsetDateTime>
{
    public final static OffsetDateTimeSerializer INSTANCE = new OffsetDateTimeSerializer();
    
    protected OffsetDateTimeSerializer()
    {
        super(OffsetDateTime.class, (dt) -> epochMillis(dt),
                OffsetDateTime::toEpochSecond, OffsetDateTime::getNano,
                DateTimeFormatter.ISO_OFFSET_DATE_TIME
                );
    }

    /**
     * Converts to an Instant first, so the offset only shifts the count and is not kept: a local
     * time with offset +01:00 gives the same millis as the UTC time one hour earlier.
     */
    private static long epochMillis(OffsetDateTime value) {
        return value.toInstant().toEpochMilli();
    }

    @Override
    protected InstantSerializerBase<?> withFeatures(Boolean useTimestamp, Boolean leniencyb) {
        return new OffsetDateTimeSerializer(this, _useTimestamp, leniencyb, this._formatter);
    }

    @Override
    protected InstantSerializerBase<?> withFormat(Boolean useTimestampb,
            DateTimeFormatter dtf, JsonFormat.Shape shapeb) {
        return new OffsetDateTimeSerializer(this, useTimestampb, dtf);
    }


    protected OffsetDateTimeSerializer(OffsetDateTimeSerializer base,
            Boolean useTimestamp, DateTimeFormatter formatter) {
        this(base, useTimestamp, null, formatter);
    }

    protected OffsetDateTimeSerializer(OffsetDateTimeSerializer base,
            Boolean useTimestamp, Boolean leniencyb, DateTimeFormatter formatter) {
        super(base, useTimestamp, leniencyb, formatter);
    }
}
