/*
 * Serializes ZonedDateTime through InstantSerializerBase, as the offset variant does, but can also
 * write the region zone id. When timestamps are off and shouldWriteZoneId holds, serialize writes
 * ISO_ZONED_DATE_TIME text, which is the offset followed by the bracketed zone id.
 * serializationShape reports a string in that same case. Every other case is left to the base
 * class. Copies made by withFormat keep zoneIdOverride, while withFeatures passes its useTimestamp
 * argument into that slot.
 */
package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;

import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.time.format.DateTimeFormatter;
import com.fasterxml.jackson.datatype.jsr310.ser.InstantSerializerBase;

@SuppressWarnings("serial")
public class ZonedDateTimeSerializer
    extends InstantSerializerBase<ZonedDateTime>
{
    public final static ZonedDateTimeSerializer INSTANCE = new ZonedDateTimeSerializer();
    
    /**
     * Three states: null defers to the WRITE_DATES_WITH_ZONE_ID feature, while TRUE or FALSE
     * decides regardless of it.
     */
    protected final Boolean zoneIdOverride;

    protected ZonedDateTimeSerializer()
    {
        // ISO_OFFSET_DATE_TIME as the default means the base string path writes the offset only.
        this(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static long epochMillis(ZonedDateTime value) {
        return value.toInstant().toEpochMilli();
    }

    @Override
    protected JsonToken serializationShape(SerializerProvider provider) {
        // Mirrors the check in serialize so a typed prefix declares the same shape the value is
        // then written in.
        if (!useTimestamp(provider)) {
            if (shouldWriteZoneId(provider)) {
                return JsonToken.VALUE_STRING;
            }
        }
        return super.serializationShape(provider);
    }

    @Override
    protected InstantSerializerBase<?> withFeatures(Boolean useTimestamp, Boolean leniencyb) {
        return new ZonedDateTimeSerializer(this, _useTimestamp, leniencyb, this._formatter,
                useTimestamp);
    }

    @Override
    protected InstantSerializerBase<?> withFormat(Boolean useTimestampb,
            DateTimeFormatter dtf, JsonFormat.Shape shapeb) {
        return new ZonedDateTimeSerializer(this, useTimestampb, dtf,
                zoneIdOverride);
    }

    @Override
    public void serialize(ZonedDateTime value, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider provider)
        throws IOException
    {
        if (!useTimestamp(provider)) {
            if (shouldWriteZoneId(provider)) {
                // Ignores the configured formatter; this fixed formatter is what adds the zone id
                // after the offset.
                g.writeString(DateTimeFormatter.ISO_ZONED_DATE_TIME.format(value));
                return;
            }
        }
        super.serialize(value, g, provider);
    }

    public boolean shouldWriteZoneId(SerializerProvider context)
    {
        if (zoneIdOverride != null) {
            return zoneIdOverride.booleanValue();
        }
        return context.isEnabled(SerializationFeature.WRITE_DATES_WITH_ZONE_ID);
    }

    public ZonedDateTimeSerializer(DateTimeFormatter formatter)
    {
        super(ZonedDateTime.class, (dt) -> epochMillis(dt),
                ChronoZonedDateTime::toEpochSecond, ZonedDateTime::getNano,
                formatter);
        // Starts with no override, so the serialization feature decides.
        zoneIdOverride = null;
    }

    protected ZonedDateTimeSerializer(ZonedDateTimeSerializer base,
            Boolean useTimestamp, DateTimeFormatter formatter, Boolean zoneIdOverride) {
        this(base, useTimestamp, null, formatter, zoneIdOverride);
    }

    protected ZonedDateTimeSerializer(ZonedDateTimeSerializer base,
            Boolean useTimestamp, Boolean leniencyb, DateTimeFormatter formatter,
            Boolean zoneIdOverride)
    {
        super(base, useTimestamp, leniencyb, formatter);
        this.zoneIdOverride = zoneIdOverride;
    }
}
