/*
 * Writes any ZoneId as its toString text, such as a region id or an offset like "+01:00", and
 * wraps that string in type information when polymorphic typing asks for it.
 */
package app.datetime.serializers;

import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.ZoneId;

import com.fasterxml.jackson.databind.jsontype.TypeSerializer;

import com.fasterxml.jackson.databind.ser.std.ToStringSerializerBase;

import com.fasterxml.jackson.core.type.WritableTypeId;

public class ZoneIdSerializer
    extends ToStringSerializerBase
{
    public ZoneIdSerializer() {
        super(ZoneId.class);
    }

    @Override
    public String valueToString(Object value) {
        return value.toString();
    }

    @Override
    public void serializeWithType(Object value, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider serializers, TypeSerializer typeSer)
        throws IOException
    {
       // Passing ZoneId.class as the id type tags offset and region subclasses alike as ZoneId.
       // The VALUE_STRING shape matches the plain string that serialize writes between prefix and
       // suffix.
       WritableTypeId typeId = typeSer.writeTypePrefix(g,
                typeSer.typeId(value, ZoneId.class, JsonToken.VALUE_STRING));
       serialize(value, g, serializers);
       typeSer.writeTypeSuffix(g, typeId);
    }
}
