package app.serializer;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class SerializersTest {
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void writesNumbersArraysAndText() throws Exception {
        Map<String, JsonSerializer<?>> numbers = new HashMap<>();
        NumberSerializers.registerSerializers(numbers);
        SimpleModule module = new SimpleModule();
        module.addSerializer(Byte.class, (JsonSerializer) numbers.get("java.lang.Byte"));
        module.addSerializer(Double.class, (JsonSerializer) numbers.get("java.lang.Double"));
        module.addSerializer(Object[].class, new ObjectArraySerializer(
                TypeFactory.defaultInstance().constructType(Object.class), false, null, null));
        module.addSerializer(UUID.class, new ToStringSerializer<UUID>(UUID.class));
        ObjectMapper mapper = new ObjectMapper().registerModule(module);

        assertEquals("7", mapper.writeValueAsString((byte) 7));
        assertEquals("2.5", mapper.writeValueAsString(2.5d));
        UUID id = new UUID(0, 1);
        assertEquals("[1,\"a\",null,\"" + id + "\"]", mapper.writeValueAsString(new Object[] {1, "a", null, id}));
    }
}
