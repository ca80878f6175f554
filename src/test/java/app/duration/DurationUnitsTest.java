package app.duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Duration;

import org.junit.Test;

public class DurationUnitsTest {
    @Test
    public void convertsCounts() {
        DurationUnits hours = DurationUnits.fromName("HOURS");
        assertEquals(3, hours.toUnitCount(Duration.ofMinutes(200)));
        assertEquals(Duration.ofHours(5), hours.fromUnitCount(5));
        assertEquals(1500, DurationUnits.fromName("MICROS").toUnitCount(Duration.ofNanos(1_500_000)));
        assertNull(DurationUnits.fromName("hours"));
        assertEquals("\"NANOS\", \"MICROS\", \"MILLIS\", \"SECONDS\", \"MINUTES\", \"HOURS\", \"HALF_DAYS\", \"DAYS\"",
                DurationUnits.supportedUnitNames());
    }
}
