package app.deserialize;

import static org.junit.Assert.assertArrayEquals;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;

import org.junit.Test;

public class ObjectArrayDeserializerTest {
    @Test
    @SuppressWarnings("unchecked")
    public void readsTypedArrays() throws Exception {
        ObjectArrayDeserializer deser = new ObjectArrayDeserializer(
                TypeFactory.defaultInstance().constructArrayType(String.class), null, null);
        ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
                .addDeserializer((Class<Object[]>) (Class<?>) String[].class, deser));
        String[] read = mapper.readValue("[\"a\",null,\"b\"]", String[].class);
        assertArrayEquals(new String[] {"a", null, "b"}, read);
        String[] wrapped = mapper.readerFor(String[].class)
                .with(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY).readValue("\"x\"");
        assertArrayEquals(new String[] {"x"}, wrapped);
    }
}
