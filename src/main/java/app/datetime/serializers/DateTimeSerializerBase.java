package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Base of the formatted date/time serializers of this package (jackson-datatype-jsr310 keeps its
 * own base package-private). The second Boolean ("leniency") forces nanosecond timestamps on or off.
 */
@SuppressWarnings("serial")
public abstract class DateTimeSerializerBase<T> extends StdSerializer<T>
        implements ContextualSerializer {
    protected final Boolean useTimestampOverride;
    protected final Boolean leniency;
    protected final DateTimeFormatter formatter;
    protected final JsonFormat.Shape shape;

    protected DateTimeSerializerBase(Class<T> type) {
        this(type, null);
    }

    protected DateTimeSerializerBase(Class<T> type, DateTimeFormatter formatter) {
        super(type);
        this.useTimestampOverride = null;
        this.leniency = null;
        this.formatter = formatter;
        this.shape = null;
    }

    protected DateTimeSerializerBase(DateTimeSerializerBase<T> base, Boolean useTimestamp,
            DateTimeFormatter formatter, JsonFormat.Shape shape) {
        this(base, useTimestamp, null, formatter, shape);
    }

    protected DateTimeSerializerBase(DateTimeSerializerBase<T> base, Boolean useTimestamp,
            Boolean leniency, DateTimeFormatter formatter, JsonFormat.Shape shape) {
        super(base.handledType());
        this.useTimestampOverride = useTimestamp;
        this.leniency = leniency;
        this.formatter = formatter;
        this.shape = shape;
    }

    protected abstract JsonToken getJsonShape(SerializerProvider provider);

    protected abstract DateTimeSerializerBase<?> withFormat(Boolean useTimestamp,
            DateTimeFormatter formatter, JsonFormat.Shape shape);

    protected DateTimeSerializerBase<?> withLeniency(Boolean useTimestamp, Boolean leniency) {
        return this;
    }

    /** Applies the property's @JsonFormat: shape and pattern through withFormat, the nanosecond
     * feature through withLeniency. */
    @Override
    public JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property) {
        JsonFormat.Value format = findFormatOverrides(provider, property, handledType());
        if (format == null) {
            return this;
        }
        JsonFormat.Shape shape = format.getShape();
        Boolean useTimestamp = (shape == JsonFormat.Shape.ARRAY || shape.isNumeric()) ? Boolean.TRUE
                : (shape == JsonFormat.Shape.STRING) ? Boolean.FALSE : null;
        DateTimeFormatter dtf = formatter;
        if (format.hasPattern()) {
            Locale locale = format.hasLocale() ? format.getLocale() : provider.getLocale();
            dtf = (locale == null) ? DateTimeFormatter.ofPattern(format.getPattern())
                    : DateTimeFormatter.ofPattern(format.getPattern(), locale);
            if (format.hasTimeZone()) {
                dtf = dtf.withZone(format.getTimeZone().toZoneId());
            }
        }
        DateTimeSerializerBase<?> ser = this;
        if ((shape != this.shape) || (useTimestamp != useTimestampOverride) || (dtf != formatter)) {
            ser = ser.withFormat(useTimestamp, dtf, shape);
        }
        Boolean nanos = format.getFeature(JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
        if (nanos != null) {
            ser = ser.withLeniency(useTimestamp, nanos);
        }
        return ser;
    }

    protected boolean useTimestamp(SerializerProvider provider) {
        if (useTimestampOverride != null) {
            return useTimestampOverride.booleanValue();
        }
        if (shape == JsonFormat.Shape.STRING) {
            return false;
        }
        if (shape == JsonFormat.Shape.NUMBER_INT) {
            return true;
        }
        return (formatter == null) && provider.isEnabled(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    protected boolean useNanoseconds(SerializerProvider provider) {
        if (leniency != null) {
            return leniency.booleanValue();
        }
        if (shape == JsonFormat.Shape.NUMBER_INT) {
            return false;
        }
        if (shape == JsonFormat.Shape.NUMBER_FLOAT) {
            return true;
        }
        return provider.isEnabled(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS);
    }
}
