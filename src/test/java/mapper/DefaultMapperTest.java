package mapper;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

public class DefaultMapperTest {
    @Test
    public void roundTripsAMap() throws Exception {
        DefaultMapper mapper = new DefaultMapper();
        String json = mapper.writeValueAsString(Collections.singletonMap("name", 3));
        assertEquals("{\"name\":3}", json);
        assertEquals(3, mapper.readValue(json, Map.class).get("name"));
    }
}
