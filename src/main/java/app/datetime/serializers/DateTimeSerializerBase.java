package app.datetime.serializers;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.time.format.DateTimeFormatter;

/**
 * Base of the formatted date/time serializers of this package (jackson-datatype-jsr310 keeps its
 * own base package-private). The second Boolean ("leniency") forces nanosecond timestamps on or off.
 */
@SuppressWarnings("serial")
public abstract class DateTimeSerializerBase<T> extends StdSerializer<T> {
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
