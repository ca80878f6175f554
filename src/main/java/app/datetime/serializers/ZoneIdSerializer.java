package app.datetime.serializers;

import com.fasterxml.jackson.core.JsonToken;

import databind.SerializerProvider;

import java.io.IOException;
import java.time.ZoneId;

import jsontype.TypeSerializer;

import std.StringValueSerializerBase;

import typeid.WritableTypeId;

public class ZoneIdSerializer
    extends StringValueSerializerBase
{
    public ZoneIdSerializer() {
        super(ZoneId.class);
    }

    @Override
    public String stringify(Object value) {
        // Yields the zone id: a region such as "Europe/Paris", or offset text such as "+02:00".
        return value.toString();
    }

    @Override
    public void serializeWithType(Object value, com.fasterxml.jackson.core.JsonGenerator g,
            SerializerProvider serializers, TypeSerializer typeSer)
        throws IOException
    {
       // The type id is resolved against ZoneId.class rather than the runtime subclass, so region
       // and offset zones carry the same type id.
       WritableTypeId typeId = typeSer.writeTypePrefix(g,
                typeSer.typeId(value, ZoneId.class, JsonToken.VALUE_STRING));
       serialize(value, g, serializers);
       typeSer.writeTypeSuffix(g, typeId);
    }
}
