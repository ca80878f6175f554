/*
 * Writes Java object arrays as JSON arrays. createContextual resolves three things for each
 * property: an element serializer (from a content-serializer annotation, a converter or the static
 * element type), a property-bound type serializer, and a single-element unwrap setting.
 * withResolvedSelf then returns either this instance or a copy. serialize decides whether to write
 * the enclosing brackets, and serializeContents picks one of three element paths: the fixed
 * element serializer, per-class lookup with type ids, or plain per-class lookup. The per-class
 * paths cache what they find in dynamicSerializers, which later calls on the same instance read.
 */
package app.serializer;

import java.io.IOException;
import java.util.Objects;

import com.fasterxml.jackson.core.JsonGenerator;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.ser.ContainerSerializer;
import com.fasterxml.jackson.databind.ser.std.ArraySerializerBase;
import com.fasterxml.jackson.databind.annotation.JacksonStdImpl;
import com.fasterxml.jackson.databind.ser.impl.PropertySerializerMap;

@JacksonStdImpl
public class ObjectArraySerializer
    extends ArraySerializerBase<Object[]>
{
  /*
  /**********************************************************
  /* Configuration
  /**********************************************************
   */

  /**
   * Array's element type, if known statically.
   */
  protected final JavaType elementType;

  /**
   * Whether static typing is used for elements; if so, the element
   * serializer can be resolved up front
   */
  protected final boolean staticTyping;

  /**
   * Serializers found so far for runtime element classes
   */
  protected PropertySerializerMap dynamicSerializers;

  /**
   * Type serializer used for values, if any.
   */
  protected final TypeSerializer valueTypeSerializer;

  /**
   * Handler used for elements, if explicitly specified (generally
   * when annotation overrides element type, or custom serializer
   * specified)
   */
  protected JsonSerializer<Object> elementSerializer;

  /*
  //**********************************************************
  //* Constructors, factory methods
  //**********************************************************
   */

  public ObjectArraySerializer(JavaType elemType, boolean staticTyping,
      TypeSerializer vts,
      JsonSerializer<Object> elementSerializer)
  {
    super(Object[].class);
    elementType = elemType;
    this.staticTyping = staticTyping;
    valueTypeSerializer = vts;
    // The per-class cache starts empty and gains an entry the first time each runtime element
    // class is seen.
    dynamicSerializers = PropertySerializerMap.emptyForProperties();
    this.elementSerializer = elementSerializer;
  }

  public ObjectArraySerializer(ObjectArraySerializer src, BeanProperty property,
      TypeSerializer vts, JsonSerializer<?> elementSerializer, Boolean unwrapSingle)
  {
    super(src, property, unwrapSingle);
    elementType = src.elementType;
    valueTypeSerializer = vts;
    staticTyping = src.staticTyping;
    // The copy keeps the element type and static-typing flag but not the cache, because cached
    // serializers were found against the previous instance's property.
    dynamicSerializers = PropertySerializerMap.emptyForProperties();
    this.elementSerializer = (JsonSerializer<Object>) elementSerializer;
  }

  @Override
  public ContainerSerializer<?> _withValueTypeSerializer(TypeSerializer vts) {
    // Built through the first constructor, so the result has no bound property, no unwrap override
    // and an empty cache; only the new type serializer is set.
    return new ObjectArraySerializer(elementType, staticTyping, vts, elementSerializer);
  }

  @Override
  public JsonSerializer<?> _withResolved(BeanProperty property, Boolean unwrapSingle) {
    return new ObjectArraySerializer(this, property, valueTypeSerializer, elementSerializer, unwrapSingle);
  }

  /*
  //**********************************************************
  //* Public API: ContainerSerializer impl
  //**********************************************************
   */

    protected final JsonSerializer<Object> findSerializerForClass(PropertySerializerMap dynamicSerializers, Class<?> cls, SerializerProvider provider)
      throws JsonMappingException
  {
    // The map answers with the serializer and a map object that may be new and hold the added
    // entry. The field is replaced only when that object changed, so the next lookup finds the
    // class directly. The parameter shadows the field, so the comparison is against the snapshot
    // the caller passed.
    PropertySerializerMap.SerializerAndMapResult result = dynamicSerializers.findAndAddSecondarySerializer(cls, provider, _property);
    if (dynamicSerializers != result.map) {
      this.dynamicSerializers = result.map;
    }
    return result.serializer;
  }

  protected final JsonSerializer<Object> findSerializerForType(PropertySerializerMap dynamicSerializers,
      JavaType type, SerializerProvider provider)
      throws JsonMappingException
  {
    // Works like the class lookup but is keyed by a full JavaType that keeps generic parameters;
    // for an element type List<String> and a runtime ArrayList, the specialized type is
    // ArrayList<String>.
    PropertySerializerMap.SerializerAndMapResult result = dynamicSerializers.findAndAddSecondarySerializer(type, provider, _property);
    if (dynamicSerializers != result.map) {
      this.dynamicSerializers = result.map;
    }
    return result.serializer;
  }

  /*
  /**********************************************************
  /* Serialization, regular
  /**********************************************************
   */

  @Override
    public boolean isEmpty(SerializerProvider provider, Object[] value) {
    return value.length == 0;
  }

    @Override
  public final void serialize(Object[] value, JsonGenerator jgen, SerializerProvider provider) throws IOException
  {
    final int len = value.length;
    // A single-element array may be written without the enclosing array
    if (len == 1) {
      // A property-level setting overrides the global feature: null defers to
      // WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED, TRUE always unwraps and FALSE never does. With
      // unwrapping, a one-element array holding "x" is written as "x" instead of ["x"].
      if (((_unwrapSingle == null) &&
          provider.isEnabled(SerializationFeature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED))
          || (_unwrapSingle == Boolean.TRUE)) {
        serializeContents(value, jgen, provider);
        return;
      }
    }
    jgen.writeStartArray(value, len);
    serializeContents(value, jgen, provider);
    jgen.writeEndArray();
  }

    @Override
  public void serializeContents(Object[] value, JsonGenerator jgen, SerializerProvider provider)
    throws IOException
  {
    final int len = value.length;
    if (len == 0) {
      return;
    }
    // Path priority is a fixed element serializer first, then a type serializer, then plain
    // per-class lookup; a type serializer present alongside a fixed element serializer is applied
    // inside serializeContentsUsing.
    if (elementSerializer != null) {
      serializeContentsUsing(value, jgen, provider, elementSerializer);
      return;
    }
    if (valueTypeSerializer != null) {
      serializeTypedContents(value, jgen, provider);
      return;
    }
    int i = 0;
    Object elem = null;
    try {
      // Lookups in this loop read the map as it stood when the call began; entries added meanwhile
      // go into the field and are seen from the next call on.
      PropertySerializerMap serializers = dynamicSerializers;

      for (; i < len; ++i) {
        elem = value[i];
        if (elem == null) {
          // Null elements go through the provider's null serializer, so each keeps its slot in the
          // array.
          provider.defaultSerializeNull(jgen);
        } else {
          Class<?> cc = elem.getClass();
          JsonSerializer<Object> serializer = serializers.serializerFor(cc);
          if (serializer == null) {
              // A generic element type needs a specialized JavaType so the element keeps its type
              // parameters; a plain element type can be looked up by runtime class alone.
              if (elementType.hasGenericTypes()) {
              serializer = findSerializerForType(serializers, provider.constructSpecializedType(elementType, cc), provider);
          } else {
            serializer = findSerializerForClass(serializers, cc, provider);
          }
          }
          serializer.serialize(elem, jgen, provider);
        }
      }
    } catch (Exception e) {
      // elem and i live outside the try so the failing element and its index can be attached to
      // the wrapped exception's path.
      wrapAndThrow(provider, e, elem, i);
    }
  }

  public void serializeContentsUsing(Object[] value, JsonGenerator jgen, SerializerProvider provider,
      JsonSerializer<Object> ser)
      throws IOException
  {
    final int len = value.length;
    TypeSerializer typeSer = valueTypeSerializer;

    int i = 0;
    Object elem = null;
    try {
      for (; i < len; ++i) {
        elem = value[i];
        if (elem == null) {
          provider.defaultSerializeNull(jgen);
        } else {
          if (typeSer == null) {
            ser.serialize(elem, jgen, provider);
          } else {
            ser.serializeWithType(elem, jgen, provider, typeSer);
          }
        }
      }
    } catch (Exception e) {
      wrapAndThrow(provider, e, elem, i);
    }
  }

  public void serializeTypedContents(Object[] value, JsonGenerator jgen, SerializerProvider provider)
    throws IOException
  {
    final int len = value.length;
    TypeSerializer typeSer = valueTypeSerializer;

    int i = 0;
    Object elem = null;
    try {
      PropertySerializerMap serializers = dynamicSerializers;
  
      for (; i < len; ++i) {
        elem = value[i];
        if (elem == null) {
          provider.defaultSerializeNull(jgen);
        } else {
          Class<?> cc = elem.getClass();
          JsonSerializer<Object> serializer = serializers.serializerFor(cc);
          if (serializer == null) {
            // Unlike serializeContents, this path never specializes generic element types: it
            // looks up by runtime class only, and every non-null element is written with its type
            // id.
            serializer = findSerializerForClass(serializers, cc, provider);
          }
          serializer.serializeWithType(elem, jgen, provider, typeSer);
        }
      }
    } catch (Exception e) {
      wrapAndThrow(provider, e, elem, i);
    }
  }

    public ObjectArraySerializer withResolvedSelf(BeanProperty property,
        TypeSerializer vts, JsonSerializer<?> ser, Boolean unwrapSingle)
    {
      // Property, element serializer and type serializer are compared by identity, and the unwrap
      // flag by value with two nulls counting as equal; when all match, this instance and its
      // filled cache are reused.
      if (
          (this._property == property)
              && (elementSerializer == ser)
              && (valueTypeSerializer == vts)
              && Objects.equals(this._unwrapSingle, unwrapSingle)
      ) {
          return this;
      }
      return new ObjectArraySerializer(this, property, vts, ser, unwrapSingle);
    }


  @Override
  public JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property)
    throws JsonMappingException
  {
    TypeSerializer typeSer = valueTypeSerializer;
    if (typeSer != null) {
      typeSer = typeSer.forProperty(property);
    }

    JsonSerializer<?> ser = null;
    // First: if we have a property, may have property-annotation overrides
    if (property != null) {
      AnnotatedMember m = property.getMember();
      AnnotationIntrospector intr = provider.getAnnotationIntrospector();
      if (m != null) {
        Object serDef = intr.findContentSerializer(m);
        if (serDef != null) {
          ser = provider.serializerInstance(m, serDef);
        }
      }
    }

    JsonFormat.Value t = findFormatOverrides(provider, property, handledType());
    // With no format override, or one that leaves the feature unset, unwrapSingle stays null, and
    // serialize treats null as deferring to the global setting.
    Boolean unwrapSingle = t == null ? null : t.getFeature(JsonFormat.Feature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED);

    // An annotated content serializer is preferred over the existing elementSerializer; either may
    // come back wrapped by a converter configured on the property, or null if neither exists.
    ser = findContextualConvertingSerializer(provider, property, (ser == null) ? elementSerializer : ser);
    if (ser == null) {
      // Not yet; may need to build one up
      if ((elementType != null) && staticTyping && !elementType.isJavaLangObject()) {
        ser = provider.findValueSerializer(elementType, property);
      }
    }
    return withResolvedSelf(property, typeSer, ser, unwrapSingle);
  }

  @Override
  public JavaType getContentType() { return elementType; }

  @Override
  public JsonSerializer<?> getContentSerializer() { return elementSerializer; }

  @Override
  public boolean hasSingleElement(Object[] value) { return value.length == 1; }
}
