package app.jsonwriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyName;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.impl.ObjectIdWriter;

import java.io.StringWriter;

import org.junit.Test;

public class LazyValueWriterTest {
    @Test
    public void writesIdOnceGenerated() throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        SerializerProvider provider = mapper.getSerializerProviderInstance();
        ObjectIdGenerators.IntSequenceGenerator ids = new ObjectIdGenerators.IntSequenceGenerator();
        ObjectIdWriter idWriter = ObjectIdWriter.construct(mapper.constructType(Integer.class),
                PropertyName.construct("@id"), ids.newForSerialization(this), false)
                .withSerializer(provider.findValueSerializer(Integer.class));

        LazyValueWriter writer = new LazyValueWriter(idWriter.generator.newForSerialization(this));
        Object bean = new Object();
        assertEquals(1, writer.resolveValue(bean));
        assertEquals(1, writer.resolveValue(bean));

        StringWriter out = new StringWriter();
        JsonGenerator gen = mapper.getFactory().createGenerator(out);
        gen.writeStartObject();
        assertFalse(writer.writeIfPresent(gen, provider, idWriter));
        writer.writeValue(gen, provider, idWriter);
        gen.writeFieldName("again");
        assertTrue(writer.writeIfPresent(gen, provider, idWriter));
        gen.writeEndObject();
        gen.close();
        assertEquals("{\"@id\":1,\"again\":1}", out.toString());
    }
}
