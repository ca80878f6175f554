/*
 * Turns a JSON array into a Java array whose component type is the configured element class,
 * either as a new array or by appending to an existing one. createContextual resolves the element
 * deserializer, the element type deserializer, the null handling and the single-value format
 * setting, and withResolved bakes them into a copy. Each deserialize pass leases an ObjectBuffer
 * from the context, fills it chunk by chunk, and builds the final array from it. A token that does
 * not start an array goes to handleSingleValue, which either wraps one value or applies string
 * coercion.
 */
package app.deserialize;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Objects;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.annotation.JacksonStdImpl;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.NullValueProvider;
import com.fasterxml.jackson.databind.deser.std.ContainerDeserializerBase;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.util.AccessPattern;
import com.fasterxml.jackson.databind.util.ObjectBuffer;

/**
 * Deserializer that can take JSON "Array" structure and
 * construct a Java <code>Object</code> array object instance.
 */
@JacksonStdImpl
public class ObjectArrayDeserializer
    extends ContainerDeserializerBase<Object[]>
    implements ContextualDeserializer
{
    /**
     * Element type of the result array.
     */
    protected final Class<?> elementClass;

    /**
     * Deserializer used for element type
     */
    protected JsonDeserializer<Object> valueDeserializer;

    /**
     * Deserializer that we use for handling type information, if type
     * information is needed for polymorphic deserialization.
     */
    protected final TypeDeserializer typeDeserializer;

    /**
     * Flag for whether the element type is plain <code>Object</code>.
     */
    protected final boolean elementIsObject;

    /**
     * Empty array returned as the empty value.
     */
    protected final Object[] emptyArray;

    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    public ObjectArrayDeserializer(JavaType arrayType, JsonDeserializer<Object> valueDeser,
            TypeDeserializer elementTypeDeser)
    {
        // No null provider and no unwrap setting yet; a null _unwrapSingle makes handleSingleValue
        // defer to the context feature until createContextual supplies a value.
        super(arrayType, null, null);
        // The cast requires an ArrayType; any other JavaType fails here with a ClassCastException.
        final ArrayType intr = (ArrayType) arrayType;
        elementClass = intr.getContentType().getRawClass();
        // This flag chooses between the untyped and the class-typed way of building arrays, both
        // in the buffer completion and in handleSingleValue.
        elementIsObject = (elementClass == Object.class);
        valueDeserializer = valueDeser;
        typeDeserializer = elementTypeDeser;
        // A single shared instance, used by getEmptyValue and for a lone null that is skipped.
        // Because of that, getEmptyAccessPattern can report CONSTANT.
        emptyArray = intr.getEmptyArray();
    }

    /**
     * Element class, flag and empty array depend only on the array type, so they are copied from
     * base. Only the resolved settings passed in differ.
     */
    protected ObjectArrayDeserializer(ObjectArrayDeserializer base,
            JsonDeserializer<Object> valueDeser,
            TypeDeserializer elementTypeDeser, NullValueProvider nuller, Boolean unwrapSingle)
    {
        super(base, nuller, unwrapSingle);
        elementClass = base.elementClass;
        elementIsObject = base.elementIsObject;
        emptyArray = base.emptyArray;
        valueDeserializer = valueDeser;
        typeDeserializer = elementTypeDeser;
    }

    /**
     * Fluent-style "copy constructor"; makes complete shallow copy of this instance, except
     * replacing indicated settings with specified values
     */
    @SuppressWarnings("unchecked")
    public ObjectArrayDeserializer withResolved(TypeDeserializer elementTypeDeser,
            JsonDeserializer<?> valueDeser, NullValueProvider nuller, Boolean unwrapSingle)
    {
        // Deserializers and the null provider are compared by identity. unwrapSingle goes through
        // Objects.equals, so two nulls count as equal. When nothing changed, the same instance is
        // reused.
        if (Objects.equals(unwrapSingle, _unwrapSingle)
                && (_nullProvider == nuller)
                && (valueDeserializer == valueDeser)
                && (typeDeserializer == elementTypeDeser)) {
            return this;
        }
        return new ObjectArrayDeserializer(this, (JsonDeserializer<Object>) valueDeser,
                elementTypeDeser, nuller, unwrapSingle);
    }

    /*
    /**********************************************************
    /* Accessor(s)
    /**********************************************************
     */

    @Override
    public JsonDeserializer<Object> getContentDeserializer() { return valueDeserializer; }

    /*
    /**********************************************************
    /* Contextualization
    /**********************************************************
     */

    @Override
    @SuppressWarnings("unchecked")
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
        throws JsonMappingException
    {
        JsonDeserializer<Object> valueDeser = valueDeserializer;
        // Can give TRUE, FALSE or null, where null means no per-property setting;
        // handleSingleValue reads the three cases differently.
        final Boolean unwrapSingle = findFormatFeature(ctxt, property, _containerType.getRawClass(),
                JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        // Any converter configured for the content is applied here, before the delegate is
        // resolved, so contextualization runs on the converting deserializer.
        valueDeser = (JsonDeserializer<Object>) findConvertingContentDeserializer(ctxt, property,
                valueDeser);
        final JavaType valueType = _containerType.getContentType();
        // A missing element deserializer is looked up for the content type; a preset one still
        // gets contextualized against this property.
        JsonDeserializer<?> valueDeser2 =
                (valueDeser == null) ? ctxt.findContextualValueDeserializer(valueType, property)
                        : ctxt.handleSecondaryContextualization(valueDeser, property, valueType);
        TypeDeserializer elemTypeDeser = typeDeserializer;
        if (elemTypeDeser != null) {
            elemTypeDeser = elemTypeDeser.forProperty(property);
        }
        // The null provider is derived from the final element deserializer, so it has to come
        // after valueDeser2 is resolved.
        NullValueProvider valueNuller = findContentNullProvider(ctxt, property, valueDeser2);
        return withResolved(elemTypeDeser, valueDeser2, valueNuller, unwrapSingle);
    }

    /*
    /**********************************************************
    /* Deserialization
    /**********************************************************
     */

    @Override
    public Object[] deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException
    {
        // Ok: better be START_ARRAY, or we have a single value to wrap
        if (!p.isExpectedStartArrayToken()) {
            // Scalars, objects and nulls all arrive here instead of the array loop.
            return handleSingleValue(p, ctxt);
        }

        // The leased buffer goes back to the context only after the result is built, once the loop
        // has finished normally.
        ObjectBuffer builder = ctxt.leaseObjectBuffer();
        Object[] chunk = builder.resetAndStart();
        final TypeDeserializer typeDeser = typeDeserializer;

        int ix = 0;
        JsonToken t;

        try {
            // The first nextToken moves past START_ARRAY; the loop reads one element per token
            // until the matching END_ARRAY.
            while ((t = p.nextToken()) != JsonToken.END_ARRAY) {
                Object value;
                if (t == JsonToken.VALUE_NULL) {
                    // Null elements are either skipped or taken from the null provider
                    if (_skipNullValues) {
                        // A skipped null does not advance ix, so the result is shorter than the
                        // JSON array. For example, [1,null,2] yields two elements.
                        continue;
                    }
                    value = _nullProvider.getNullValue(ctxt);
                } else if (typeDeser == null) {
                    // Without element type information the plain deserialize path is used;
                    // otherwise type ids are read through deserializeWithType.
                    value = valueDeserializer.deserialize(p, ctxt);
                } else {
                    value = valueDeserializer.deserializeWithType(p, ctxt, typeDeser);
                }
                // A full chunk is handed to the builder and a new one starts at ix 0; the error
                // path reports builder.bufferedSize() + ix as the element position, so ix must
                // reset together with the chunk swap.
                if (ix >= chunk.length) {
                    chunk = builder.appendCompletedChunk(chunk);
                    ix = 0;
                }
                chunk[ix++] = value;
            }
        } catch (Exception e) {
            // The reported index counts elements across chunks. For example, with one completed
            // chunk of 12 and ix at 3, the failing position is 12 + 3 = 15.
            throw JsonMappingException.wrapWithPath(e,
                    chunk, builder.bufferedSize() + ix);
        }
        Object[] result;

        if (elementIsObject) {
            result = builder.completeAndClearBuffer(chunk, ix);
        } else {
            // Builds an array of elementClass, such as String[], so callers get the declared array
            // type and not a plain Object[].
            result = builder.completeAndClearBuffer(chunk, ix, elementClass);
        }
        ctxt.returnObjectBuffer(builder);
        return result;
    }

    /**
     * Appends the JSON array's elements after the existing contents of intoValue and returns a new
     * array. intoValue itself is not resized.
     */
    @Override
    public Object[] deserialize(JsonParser p, DeserializationContext ctxt, final Object[] intoValue)
        throws IOException
    {
        // Ok: better be START_ARRAY, or we have a single value to wrap
        if (!p.isExpectedStartArrayToken()) {
            Object[] arr = handleSingleValue(p, ctxt);

            // If nothing, leave as is
            if (arr == null) {
                // handleSingleValue gave null, so there is nothing to append.
                return intoValue;
            }

            // or if not, append
            int start = intoValue.length;
            // Example: intoValue of length 2 and a wrapped single value give a length-3 plain
            // Object[] with the old elements at 0 and 1 and the new one at 2.
            Object[] result = new Object[start+arr.length];
            System.arraycopy(intoValue, 0, result, 0, start);
            System.arraycopy(arr, 0, result, start, arr.length);
            return result;
        }

        ObjectBuffer builder = ctxt.leaseObjectBuffer();
        // ix starts at the existing count, so new elements land after those seeded from intoValue.
        int ix = intoValue.length;
        // Starts a chunk that already holds intoValue's elements, so the completed array contains
        // old and new elements in order.
        Object[] chunk = builder.resetAndStart(intoValue, ix);

        JsonToken t;

        try {
            while ((t = p.nextToken()) != JsonToken.END_ARRAY) {
                Object value;
                if (t == JsonToken.VALUE_NULL) {
                    // Null elements are either skipped or taken from the null provider
                    if (_skipNullValues) {
                        continue;
                    }
                    value = _nullProvider.getNullValue(ctxt);
                } else if (typeDeserializer == null) {
                    value = valueDeserializer.deserialize(p, ctxt);
                } else {
                    value = valueDeserializer.deserializeWithType(p, ctxt, typeDeserializer);
                }
                // Same chunk swap as in the fresh-array path; ix resets so the error index and the
                // final length stay correct.
                if (ix >= chunk.length) {
                    chunk = builder.appendCompletedChunk(chunk);
                    ix = 0;
                }
                chunk[ix++] = value;
            }
        } catch (Exception e) {
            throw JsonMappingException.wrapWithPath(e,
                    chunk, builder.bufferedSize() + ix);
        }
        Object[] result;

        if (elementIsObject) {
            result = builder.completeAndClearBuffer(chunk, ix);
        } else {
            result = builder.completeAndClearBuffer(chunk, ix, elementClass);
        }
        ctxt.returnObjectBuffer(builder);
        return result;
    }

    protected Byte[] readBytesAsBytes(JsonParser p, DeserializationContext ctxt)
            throws IOException {
        // Decodes the string token as base64 with the context's variant. For example, a string
        // encoding 3 bytes becomes a Byte[] of length 3.
        byte[] bytes = p.getBinaryValue(ctxt.getBase64Variant());
        Byte[] bytesAsObjects = new Byte[bytes.length];
        for (int i = 0,l = bytes.length; i < l; i++) {
            bytesAsObjects[i] = bytes[i];
        }
        return bytesAsObjects;
    }

    /* Whole array is handled by the given type deserializer.
     */
    @Override
    public Object[] deserializeWithType(JsonParser p, DeserializationContext ctxt,
            TypeDeserializer typeDeserializer)
        throws IOException
    {
        // The type deserializer handles the type id wrapping and whatever content it needs; its
        // result is cast to Object[].
        return (Object[]) typeDeserializer.deserializeTypedFromArray(p, ctxt);
    }

    /**
     * Handles a non-array token for the whole array value: it either wraps one element or applies
     * the string and unexpected-token fallbacks.
     */
    protected Object[] handleSingleValue(JsonParser p, DeserializationContext ctxt)
        throws IOException
    {
        // _unwrapSingle equal to TRUE allows wrapping outright; only a null one defers to the
        // context feature ACCEPT_SINGLE_VALUE_AS_ARRAY.
        final boolean canWrap = (_unwrapSingle == Boolean.TRUE)
                || ((_unwrapSingle == null)
                        && ctxt.isEnabled(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY));
        // When wrapping is not allowed, only string tokens get a coercion; any other token goes to
        // the context's unexpected-token handling, whose result is cast to Object[].
        if (!canWrap) {
            // Do the "scalar_string->byte_array" coercion
            if (p.hasToken(JsonToken.VALUE_STRING)) {
                // A Byte element class reads the string as base64 binary instead of going through
                // the generic string conversion.
                if (this.elementClass == Byte.class) {
                    return readBytesAsBytes(p, ctxt);
                }
                return _deserializeFromString(p, ctxt);
            }
            return (Object[]) ctxt.handleUnexpectedToken(_containerType, p);
        }
        Object value;
        if (p.hasToken(JsonToken.VALUE_NULL)) {
            // With _skipNullValues set, a lone null yields the shared empty array rather than a
            // one-element array.
            if (_skipNullValues) {
                return emptyArray;
            }
            // With wrapping allowed and nulls not skipped, the null provider's value becomes the
            // single element.
            value = _nullProvider.getNullValue(ctxt);
        } else {
            // Trivial cases; null-check, type deserializer
            TypeDeserializer typeDeser = typeDeserializer;
            value = (typeDeser == null) ? valueDeserializer.deserialize(p, ctxt)
                    : valueDeserializer.deserializeWithType(p, ctxt, typeDeser);
        }
        final Object[] result;
        if (elementIsObject) {
            result = new Object[1];
        } else {
            // Uses reflection so the one-element array has the declared component type, for
            // example String[1] for a String element class.
            result = (Object[]) Array.newInstance(elementClass, 1);
        }
        result[0] = value;
        return result;
    }

    @Override
    public Object getEmptyValue(DeserializationContext ctxt) throws JsonMappingException {
        // The same instance is returned on every call, matching the CONSTANT access pattern.
        return emptyArray;
    }

    @Override
    public AccessPattern getEmptyAccessPattern() {
        return AccessPattern.CONSTANT;
    }

    @Override
    public LogicalType logicalType() { return LogicalType.Array; }

    @Override
    public boolean isCachable() { return valueDeserializer == null
            && typeDeserializer == null; }
}
