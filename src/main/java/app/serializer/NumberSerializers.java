/*
 * Fills a lookup map with JSON number serializers for the boxed and primitive int, long, byte,
 * short, double and float types, keyed by class name. Every nested serializer extends one base
 * class that stores the numeric kind and a schema type name. The base class's contextual step
 * swaps in a string-writing serializer when the property's format shape is STRING. Int, long and
 * double get one instance per class object, while byte, short and float share one static instance
 * across their boxed and primitive keys. Callers must run the registration before reading the map.
 */
package app.serializer;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import com.fasterxml.jackson.core.io.NumberOutput;
import com.fasterxml.jackson.core.type.WritableTypeId;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.NumberSerializer;
import com.fasterxml.jackson.databind.ser.std.StdScalarSerializer;
import com.fasterxml.jackson.databind.annotation.JacksonStdImpl;

/**
 * Container class for serializers dealing with Java {@link Number} types
 * and primitives. Individual serializer implementations are implemented as
 * statically nested classes; main entry-point is {@link #registerSerializers}.
 */
public class NumberSerializers
{
  /**
   * Keys come from Class.getName(), so the boxed entries use names such as java.lang.Integer and
   * the primitive entries use keyword names such as int; any existing entries under those keys are
   * replaced.
   */
  public static void registerSerializers(Map<String, JsonSerializer<?>> ser)
  {
    ser.put(Integer.class.getName(), new IntegerSerializer(Integer.class));
    ser.put(Integer.TYPE.getName(), new IntegerSerializer(Integer.TYPE));
    ser.put(Long.class.getName(), new LongSerializer(Long.class));
    ser.put(Long.TYPE.getName(), new LongSerializer(Long.TYPE));
    
    ser.put(Byte.class.getName(), IntegerAsNumberSerializer.INSTANCE);
    ser.put(Byte.TYPE.getName(), IntegerAsNumberSerializer.INSTANCE);
    ser.put(Short.class.getName(), ShortSerializer.INSTANCE);
    ser.put(Short.TYPE.getName(), ShortSerializer.INSTANCE);
    
    ser.put(Double.class.getName(), new DoubleSerializer(Double.class));
    ser.put(Double.TYPE.getName(), new DoubleSerializer(Double.TYPE));
        ser.put(Float.class.getName(), FloatSerializer.INSTANCE);
    ser.put(Float.TYPE.getName(), FloatSerializer.INSTANCE);
  }
  
  @JacksonStdImpl public static class IntegerAsNumberSerializer
  extends NumberSerializerBase<Object>
  {
    final static IntegerAsNumberSerializer INSTANCE = new IntegerAsNumberSerializer();

    public IntegerAsNumberSerializer() {
      super(Number.class, JsonParser.NumberType.INT, "integer");
    }

    @Override
    public void serialize(Object value, JsonGenerator gen, SerializerProvider provider)
      throws IOException {
      // Any Number is accepted and narrowed with intValue(); for the byte keys registered above
      // the value always fits, so (byte) -5 is written as -5.
      gen.writeNumber(((Number) value).intValue());
    }
  }
  
  /**
   * Base class for serializers that serialize {@link Number} types
   * as numbers (that is, "native" JSON number values). When the format
   * shape is STRING, a string serializer is used instead.
   */
  public static abstract class NumberSerializerBase<T>
    extends StdScalarSerializer<T> implements ContextualSerializer
  {
    protected final JsonParser.NumberType numberType;
    protected final String schemaType;

    protected final boolean isInt;

      protected NumberSerializerBase(Class<?> cls, JsonParser.NumberType numberType, String schemaType)
    {
      super(cls, false);
      this.numberType = numberType;
      this.schemaType = schemaType;
      // The flag is true for the INT, LONG and BIG_INTEGER kinds and false for FLOAT and DOUBLE,
      // so the integer, short, long and byte serializers here set it and the float and double ones
      // do not.
      isInt = (numberType == JsonParser.NumberType.INT)
          || (numberType == JsonParser.NumberType.LONG)
          || (numberType == JsonParser.NumberType.BIG_INTEGER)
          ;
    }


      @Override
      public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property)
      throws JsonMappingException
    {
      // Format overrides are looked up for this property and the handled type; a null result, or
      // any shape other than STRING, falls through to returning this unchanged.
      JsonFormat.Value format = findFormatOverrides(prov, property, handledType());
      if (format != null) {
        switch (format.getShape()) {
            case STRING:
            Class<?> h = handledType();
            // A BigDecimal handled type gets the library's dedicated BigDecimal string serializer
            // instead of the generic one.
            if (h == BigDecimal.class) {
              return NumberSerializer.bigDecimalAsStringSerializer();
            }
            // The fully qualified name picks the databind ToStringSerializer; a bare name would
            // resolve to app.serializer.ToStringSerializer in this same package, which takes a
            // class in its constructor and has no shared instance.
            return com.fasterxml.jackson.databind.ser.std.ToStringSerializer.instance;
            default:
        }
      }
      return this;
    }
  }

  @JacksonStdImpl public static class IntegerSerializer
      extends NumberSerializerBase<Object>
  {
    public IntegerSerializer(Class<?> cls) { super(cls, JsonParser.NumberType.INT, "integer"); }
    
    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException
    {
      // The cast assumes an Integer; primitive int values reach this method already boxed, so both
      // registered keys work.
      jgen.writeNumber(((Integer) value).intValue());
    }

    @Override
    public void serializeWithType(Object value, JsonGenerator jgen, SerializerProvider provider,
        TypeSerializer typeSer)
                throws IOException
    {
      // Integers are written without a type id
      serialize(value, jgen, provider);
    }
  }

  @JacksonStdImpl public static class ShortSerializer
      extends NumberSerializerBase<Object>
  {
    final static ShortSerializer INSTANCE = new ShortSerializer();

    public ShortSerializer() { super(Short.class, JsonParser.NumberType.INT, "number"); }

    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException
    {
      jgen.writeNumber(((Short) value).shortValue());
    }
  }

  @JacksonStdImpl public static class LongSerializer
      extends NumberSerializerBase<Object>
  {
    public LongSerializer(Class<?> cls) { super(cls, JsonParser.NumberType.LONG, "number"); }
    
    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException
    {
      jgen.writeNumber(((Long) value).longValue());
    }
  }

  @JacksonStdImpl public static class FloatSerializer
      extends NumberSerializerBase<Object>
  {
    final static FloatSerializer INSTANCE = new FloatSerializer();

    public FloatSerializer() { super(Float.class, JsonParser.NumberType.FLOAT, "number"); }
    
    @Override
    public void serialize(Object value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException
    {
      jgen.writeNumber(((Float) value).floatValue());
    }
  }

  @JacksonStdImpl public static class DoubleSerializer
      extends NumberSerializerBase<Object>
  {
    public DoubleSerializer(Class<?> cls) { super(cls, JsonParser.NumberType.DOUBLE, "number"); }

    @Override
    public void serialize(Object value, JsonGenerator g, SerializerProvider provider)
      throws IOException
    {
      // The Double is unboxed into the double overload, so NaN and infinities reach the generator
      // as they are and its own settings decide how they appear.
      g.writeNumber((Double) value);
    }

    @Override
    public void serializeWithType(Object value, JsonGenerator g, SerializerProvider provider,
      TypeSerializer typeSer)
    throws IOException
    {
      // Non-finite values are written with a type id
      final Double d = (Double) value;
      // notFinite is true for NaN and positive or negative infinity; only those get a type-id
      // wrapper tagged as VALUE_NUMBER_FLOAT. The WritableTypeId returned by the prefix call must
      // be handed to writeTypeSuffix to close that same wrapper. Finite values such as 1.5 are
      // written bare, as serialize does.
      if (NumberOutput.notFinite(d)) {
        WritableTypeId typeIdDef = typeSer.writeTypePrefix(g,
            typeSer.typeId(value, JsonToken.VALUE_NUMBER_FLOAT));
        g.writeNumber(d);
        typeSer.writeTypeSuffix(g, typeIdDef);
      } else {
        g.writeNumber(d);
      }
    }
  }
}
