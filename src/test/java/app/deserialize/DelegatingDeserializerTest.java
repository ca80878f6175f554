package app.deserialize;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class DelegatingDeserializerTest {
    static class RefDeserializer extends DelegatingDeserializer<AtomicReference<Object>> {
        RefDeserializer(JavaType type, ValueInstantiator creator, TypeDeserializer typeDeser,
                JsonDeserializer<?> deser) {
            super(type, creator, typeDeser, deser);
        }

        @Override
        protected RefDeserializer withResolvedDelegate(TypeDeserializer typeDeser,
                JsonDeserializer<?> deser) {
            return new RefDeserializer(valueType, creator, typeDeser, deser);
        }

        @Override
        public AtomicReference<Object> fromDelegateValue(Object value) {
            return new AtomicReference<>(value);
        }

        @Override
        public AtomicReference<Object> updateWithDelegateValue(AtomicReference<Object> ref,
                Object value) {
            ref.set(value);
            return ref;
        }

        @Override
        public Object toDelegateValue(AtomicReference<Object> ref) { return ref.get(); }

        @Override
        public AtomicReference<Object> getNullValue(DeserializationContext ctxt) {
            return new AtomicReference<>();
        }
    }

    @Test
    public void readsWrappedValueWithAndWithoutCreator() throws Exception {
        JavaType type = TypeFactory.defaultInstance()
                .constructType(new TypeReference<AtomicReference<String>>() {});
        ValueInstantiator creator = new ValueInstantiator.Base(AtomicReference.class) {
            @Override
            public Object createUsingDefault(DeserializationContext ctxt) {
                return new AtomicReference<>();
            }
        };
        for (ValueInstantiator c : new ValueInstantiator[] {null, creator}) {
            ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule()
                    .addDeserializer(AtomicReference.class, new RefDeserializer(type, c, null, null)));
            AtomicReference<?> read = mapper.readValue("\"a\"", type);
            assertEquals("a", read.get());
        }
    }
}
