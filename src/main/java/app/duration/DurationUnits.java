/*
 * Maps the names of eight ChronoUnit constants, NANOS through DAYS, to a pair of functions that
 * turn a Duration into a whole count of that unit and back. fromName looks a name up and wraps its
 * pair in a DurationUnits instance, whose toUnitCount and fromUnitCount apply the stored
 * functions.
 */
package app.duration;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility class to manage supported {@link ChronoUnit}s.
 */
public class DurationUnits
{
    /**
     * Key is the name of a supported {@link ChronoUnit}; the value holds the
     * functions to convert a {@link Duration} to a count of that unit and back.
     */
    private static final Map<String, UnitConverter> CONVERTERS = new LinkedHashMap<>();

    static {
        // Insertion order matters because the LinkedHashMap keeps it, and supportedUnitNames lists
        // names in that order.
        CONVERTERS.put(ChronoUnit.NANOS.name(), new UnitConverter(Duration::toNanos, UnitConverter.createFromCount(ChronoUnit.NANOS)));
        CONVERTERS.put(ChronoUnit.MICROS.name(), new UnitConverter(DurationUnits::toMicros, UnitConverter.createFromCount(ChronoUnit.MICROS)));
        CONVERTERS.put(ChronoUnit.MILLIS.name(), new UnitConverter(Duration::toMillis, UnitConverter.createFromCount(ChronoUnit.MILLIS)));
        CONVERTERS.put(ChronoUnit.SECONDS.name(), new UnitConverter(Duration::getSeconds, UnitConverter.createFromCount(ChronoUnit.SECONDS)));
        CONVERTERS.put(ChronoUnit.MINUTES.name(), new UnitConverter(Duration::toMinutes, UnitConverter.createFromCount(ChronoUnit.MINUTES)));
        CONVERTERS.put(ChronoUnit.HOURS.name(), new UnitConverter(Duration::toHours, UnitConverter.createFromCount(ChronoUnit.HOURS)));
        CONVERTERS.put(ChronoUnit.HALF_DAYS.name(), new UnitConverter(DurationUnits::toHalfDays, UnitConverter.createFromCount(ChronoUnit.HALF_DAYS)));
        CONVERTERS.put(ChronoUnit.DAYS.name(), new UnitConverter(Duration::toDays, UnitConverter.createFromCount(ChronoUnit.DAYS)));
    }

    final UnitConverter converter;

    DurationUnits(UnitConverter converter) {
        this.converter = converter;
    }

    /**
     * @return A comma-separated string of the quoted supported {@link ChronoUnit} names.
     */
    public static String supportedUnitNames() {
        // Joins the keys with a quote-comma-quote separator and wraps the whole in quotes, giving
        // "NANOS", "MICROS", … "DAYS".
        return "\"" + CONVERTERS.keySet().stream().collect(Collectors.joining("\", \"")) + "\"";
    }

    private static Long toMicros(Duration source) {
        // Integer division truncates: 1,500 ns gives 1. Going through toNanos throws
        // ArithmeticException for durations too long to fit in a long of nanoseconds.
        return source.toNanos() / 1_000;
    }

    private static Long toHalfDays(Duration source) {
        // Whole hours divided by 12, truncated: 25 hours gives 2.
        return source.toHours() / 12;
    }

    public static DurationUnits fromName(final String unitName) {
        // Lookup is exact and case-sensitive on the enum name, so "SECONDS" matches and "seconds"
        // returns null.
        UnitConverter converter = CONVERTERS.get(unitName);
        if (converter == null) {
            return null; // unsupported unit
        }
        return new DurationUnits(converter);
    }

    public long toUnitCount(Duration duration) {
        // Counts are truncated by the Duration methods, so a 90-second Duration gives 1 for
        // MINUTES.
        return converter.toCount.apply(duration);
    }

    public Duration fromUnitCount(final long count) {
        return converter.fromCount.apply(count);
    }

    protected static class UnitConverter {
        final Function<Duration, Long> toCount;
        final Function<Long, Duration> fromCount;

        UnitConverter(final Function<Duration, Long> toCountFunction, final Function<Long, Duration> fromCountFunction) {
            this.toCount = toCountFunction;
            this.fromCount = fromCountFunction;
        }

        static Function<Long, Duration> createFromCount(TemporalUnit unit) {
            // Duration.of(count, unit) scales the count back up, so the round trip of 90 seconds
            // through MINUTES yields 60 seconds.
            return count -> ofCount(unit, count);
        }

        private static Duration ofCount(TemporalUnit unit, Long count) {
            return Duration.of(count, unit);
        }
    }
}
