package app.datetime.serializers;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.time.MonthDay;
import java.time.OffsetTime;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;

public class DateTimeSerializersTest {
    private static ObjectMapper mapper() {
        SimpleModule module = new SimpleModule();
        module.addSerializer(ZonedDateTime.class, ZonedDateTimeSerializer.INSTANCE);
        module.addSerializer(Year.class, YearSerializer.INSTANCE);
        module.addSerializer(YearMonth.class, YearMonthSerializer.INSTANCE);
        module.addSerializer(OffsetTime.class, OffsetTimeSerializer.INSTANCE);
        module.addSerializer(MonthDay.class, MonthDaySerializer.INSTANCE);
        module.addSerializer(ZoneId.class, new ZoneIdSerializer());
        return new ObjectMapper().registerModule(module);
    }

    @Test
    public void writesTimestamps() throws Exception {
        ObjectMapper mapper = mapper();
        ZonedDateTime time = ZonedDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC);
        assertEquals("1704164645.000000000", mapper.writeValueAsString(time));
        assertEquals("2024", mapper.writeValueAsString(Year.of(2024)));
        assertEquals("[2024,3]", mapper.writeValueAsString(YearMonth.of(2024, 3)));
        assertEquals("[10,15,\"+02:00\"]", mapper.writeValueAsString(OffsetTime.of(10, 15, 0, 0, ZoneOffset.ofHours(2))));
    }

    @Test
    public void writesText() throws Exception {
        ObjectMapper mapper = mapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        ZonedDateTime time = ZonedDateTime.of(2024, 1, 2, 3, 4, 5, 0, ZoneOffset.UTC);
        assertEquals("\"2024-01-02T03:04:05Z\"", mapper.writeValueAsString(time));
        assertEquals("\"2024\"", mapper.writeValueAsString(Year.of(2024)));
        assertEquals("\"2024-03\"", mapper.writeValueAsString(YearMonth.of(2024, 3)));
        assertEquals("\"Europe/Paris\"", mapper.writeValueAsString(ZoneId.of("Europe/Paris")));
    }

    static class Dates {
        @JsonFormat(shape = JsonFormat.Shape.STRING) public YearMonth month = YearMonth.of(2024, 3);
        @JsonFormat(pattern = "dd.MM") public MonthDay day = MonthDay.of(12, 25);
        @JsonFormat(with = JsonFormat.Feature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS)
        public OffsetTime time = OffsetTime.of(10, 15, 30, 500_000_000, ZoneOffset.UTC);
    }

    @Test
    public void honoursJsonFormatOnProperties() throws Exception {
        assertEquals("{\"month\":\"2024-03\",\"day\":\"25.12\",\"time\":[10,15,30,500000000,\"Z\"]}",
                mapper().disable(SerializationFeature.WRITE_DATE_TIMESTAMPS_AS_NANOSECONDS).writeValueAsString(new Dates()));
    }
}
