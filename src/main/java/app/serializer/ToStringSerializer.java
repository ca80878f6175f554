package app.serializer;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;

/**
 * Simple general-purpose serializer for things that can be adequately
 * output by using {@link Object#toString} method.
 *
 * @param <T> type to be serialized
 */
public class ToStringSerializer<T> extends StdScalarSerializer<T>
{
    public ToStringSerializer(Class<?> cls) {
        super(cls, false);
    }

    @Override
    public void serialize(T value, JsonGenerator jgen, SerializerProvider provider) throws IOException
    {
        // The output is always a JSON string whatever T is: a value whose toString gives 5 is
        // written as "5".
        jgen.writeString(value.toString());
    }

    @Override
    public void serializeWithType(T value, JsonGenerator jgen, SerializerProvider provider,
            TypeSerializer typeSer) throws IOException
    {
        // The type id is built for VALUE_STRING, and the prefix result must be passed to
        // writeTypeSuffix.
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(jgen,
                typeSer.typeId(value, JsonToken.VALUE_STRING));
        serialize(value, jgen, provider);
        typeSer.writeTypeSuffix(jgen, typeIdDef);
    }
}
