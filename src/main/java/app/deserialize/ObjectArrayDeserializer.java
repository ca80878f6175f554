package app.deserialize;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Objects;

/**
 * Deserializer that can take JSON "Array" structure and
 * construct a Java <code>Object</code> array object instance.
 */
@l2.a
public class ObjectArrayDeserializer
    extends i_2<Object[]>
    implements n2.i_2
{
    /**
     * Element type of the result array.
     */
    protected final Class<?> elementClass;

    /**
     * Deserializer used for element type
     */
    protected k2.l_2<Object> valueDeserializer;

    /**
     * Deserializer that we use for handling type information, if type
     * information is needed for polymorphic deserialization.
     */
    protected final v2.e_2 typeDeserializer;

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

    public ObjectArrayDeserializer(k2.k_2 arrayType, k2.l_2<Object> valueDeser,
            v2.e_2 elementTypeDeser)
    {
        // The null provider and unwrap setting start as null here; withResolved passes real values
        // to the copy constructor.
        super(arrayType, null, null);
        final c3.a intr = (c3.a) arrayType;
        elementClass = intr.o().x();
        // Cached so building the result can skip reflection when the element type is plain Object.
        elementIsObject = (elementClass == Object.class);
        valueDeserializer = valueDeser;
        typeDeserializer = elementTypeDeser;
        // Computed once and shared by every resolved copy; it is returned for empty input and for
        // a skipped lone null.
        emptyArray = intr.q0();
    }

    protected ObjectArrayDeserializer(ObjectArrayDeserializer base,
            k2.l_2<Object> valueDeser,
            v2.e_2 elementTypeDeser, n2.r_2 nuller, Boolean unwrapSingle)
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
    public ObjectArrayDeserializer withResolved(v2.e_2 elementTypeDeser, k2.l_2<?> valueDeser,
            n2.r_2 nuller, Boolean unwrapSingle)
    {
        // Deserializers and nuller are compared by reference, the Boolean by value since either
        // side may be null; an unchanged setup keeps this instance.
        if (Objects.equals(unwrapSingle, j)
                && (g == nuller)
                && (valueDeserializer == valueDeser)
                && (typeDeserializer == elementTypeDeser)) {
            return this;
        }
        return new ObjectArrayDeserializer(this, (k2.l_2<Object>) valueDeser,
                elementTypeDeser, nuller, unwrapSingle);
    }

    /*
    /**********************************************************
    /* Accessor(s)
    /**********************************************************
     */

    @Override
    public k2.l_2<Object> Z0() { return valueDeserializer; }

    /*
    /**********************************************************
    /* Contextualization
    /**********************************************************
     */

    @Override
    @SuppressWarnings("unchecked")
    public k2.l_2<?> a(k2.h_2 ctxt, k2.d_2 property)
        throws k2.m_2
    {
        k2.l_2<Object> valueDeser = valueDeserializer;
        final Boolean unwrapSingle = O0(ctxt, property, f.x(), c2.k_2.a.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        valueDeser = (k2.l_2<Object>) M0(ctxt, property, valueDeser);
        final k2.k_2 valueType = f.o();
        // With no element deserializer one is looked up for the element type; an existing one is
        // contextualized for this property instead.
        k2.l_2<?> valueDeser2 =
                (valueDeser == null) ? ctxt.R(valueType, property)
                        : ctxt.q0(valueDeser, property, valueType);
        v2.e_2 elemTypeDeser = typeDeserializer;
        if (elemTypeDeser != null) {
            elemTypeDeser = elemTypeDeser.k(property);
        }
        // Derived from the resolved element deserializer, so it must come after that lookup.
        n2.r_2 valueNuller = K0(ctxt, property, valueDeser2);
        return withResolved(elemTypeDeser, valueDeser2, valueNuller, unwrapSingle);
    }

    /*
    /**********************************************************
    /* Deserialization
    /**********************************************************
     */

    @Override
    public Object[] i(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt)
        throws IOException
    {
        // Ok: better be START_ARRAY, or we have a single value to wrap
        if (!p.Q0()) {
            return handleSingleValue(p, ctxt);
        }

        d3.s_2 builder = ctxt.H0();
        Object[] chunk = builder.i();
        final v2.e_2 typeDeser = typeDeserializer;

        int ix = 0;
        com.fasterxml.jackson.core.JsonToken t;

        try {
            while ((t = p.W0()) != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                Object value;
                if (t == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                    // Null elements are either skipped or taken from the null provider
                    if (i) {
                        continue;
                    }
                    value = g.d(ctxt);
                } else if (typeDeser == null) {
                    value = valueDeserializer.i(p, ctxt);
                } else {
                    value = valueDeserializer.k(p, ctxt, typeDeser);
                }
                // A full chunk is handed to the builder and a new one starts at ix 0; the error
                // path reports builder.d() + ix as the element position, so ix must reset together
                // with the chunk swap.
                if (ix >= chunk.length) {
                    chunk = builder.c(chunk);
                    ix = 0;
                }
                chunk[ix++] = value;
            }
        } catch (Exception e) {
            // Any exception, I/O included, is rethrown wrapped with the partial chunk and the
            // element position.
            throw k2.m_2.x(e,
                    chunk, builder.d() + ix);
        }
        Object[] result;

        // Object elements need no reflective array; other element types get an array of
        // elementClass, so the result can be cast to that array type.
        if (elementIsObject) {
            result = builder.f(chunk, ix);
        } else {
            result = builder.g(chunk, ix, elementClass);
        }
        ctxt.a1(builder);
        return result;
    }

    @Override
    public Object[] j(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt, final Object[] intoValue)
        throws IOException
    {
        // Ok: better be START_ARRAY, or we have a single value to wrap
        if (!p.Q0()) {
            Object[] arr = handleSingleValue(p, ctxt);

            // If nothing, leave as is
            if (arr == null) {
                // A null result leaves intoValue unchanged and returns it as is.
                return intoValue;
            }

            // or if not, append
            int start = intoValue.length;
            // Appends after the existing contents, e.g. intoValue of length 2 and one wrapped
            // value give a new array of length 3.
            Object[] result = new Object[start+arr.length];
            System.arraycopy(intoValue, 0, result, 0, start);
            System.arraycopy(arr, 0, result, start, arr.length);
            return result;
        }

        d3.s_2 builder = ctxt.H0();
        // Starting at the existing length puts parsed elements after the current ones, e.g. 3
        // existing plus 2 parsed gives 5 in order.
        int ix = intoValue.length;
        Object[] chunk = builder.j(intoValue, ix);

        com.fasterxml.jackson.core.JsonToken t;

        try {
            while ((t = p.W0()) != com.fasterxml.jackson.core.JsonToken.END_ARRAY) {
                Object value;
                if (t == com.fasterxml.jackson.core.JsonToken.VALUE_NULL) {
                    // Null elements are either skipped or taken from the null provider
                    if (i) {
                        continue;
                    }
                    value = g.d(ctxt);
                } else if (typeDeserializer == null) {
                    value = valueDeserializer.i(p, ctxt);
                } else {
                    value = valueDeserializer.k(p, ctxt, typeDeserializer);
                }
                if (ix >= chunk.length) {
                    chunk = builder.c(chunk);
                    ix = 0;
                }
                chunk[ix++] = value;
            }
        } catch (Exception e) {
            throw k2.m_2.x(e,
                    chunk, builder.d() + ix);
        }
        Object[] result;

        if (elementIsObject) {
            result = builder.f(chunk, ix);
        } else {
            result = builder.g(chunk, ix, elementClass);
        }
        ctxt.a1(builder);
        return result;
    }

    /**
     * Reads the current string token as binary and boxes each byte; the result length equals the
     * number of bytes the parser returns.
     */
    protected Byte[] readBytesAsBytes(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt)
            throws IOException {
        byte[] bytes = p.u(ctxt.b0());
        Byte[] bytesAsObjects = new Byte[bytes.length];
        for (int i = 0,l = bytes.length; i < l; i++) {
            bytesAsObjects[i] = bytes[i];
        }
        return bytesAsObjects;
    }

    /* Whole array is handled by the given type deserializer.
     */
    @Override
    public Object[] k(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt,
            v2.e_2 typeDeserializer)
        throws IOException
    {
        // The cast throws ClassCastException if the type deserializer yields anything other than
        // an Object[].
        return (Object[]) typeDeserializer.g(p, ctxt);
    }

    protected Object[] handleSingleValue(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt)
        throws IOException
    {
        // j equal to TRUE allows wrapping outright; only a null j defers to the context feature
        // ACCEPT_SINGLE_VALUE_AS_ARRAY.
        final boolean canWrap = (j == Boolean.TRUE)
                || ((j == null) && ctxt.E0(k2.i_2.ACCEPT_SINGLE_VALUE_AS_ARRAY));
        if (!canWrap) {
            // Do the "scalar_string->byte_array" coercion
            if (p.M0(com.fasterxml.jackson.core.JsonToken.VALUE_STRING)) {
                if (this.elementClass == Byte.class) {
                    return readBytesAsBytes(p, ctxt);
                }
                return Q(p, ctxt);
            }
            return (Object[]) ctxt.t0(f, p);
        }
        Object value;
        if (p.M0(com.fasterxml.jackson.core.JsonToken.VALUE_NULL)) {
            // With i set, a lone null yields the shared empty array rather than a one-element
            // array.
            if (i) {
                return emptyArray;
            }
            value = g.d(ctxt);
        } else {
            // Trivial cases; null-check, type deserializer
            v2.e_2 typeDeser = typeDeserializer;
            value = (typeDeser == null) ? valueDeserializer.i(p, ctxt)
                    : valueDeserializer.k(p, ctxt, typeDeser);
        }
        final Object[] result;
        if (elementIsObject) {
            result = new Object[1];
        } else {
            // A typed array so the single-element result matches elementClass.
            result = (Object[]) Array.newInstance(elementClass, 1);
        }
        result[0] = value;
        return result;
    }

    @Override
    public Object o(k2.h_2 ctxt) throws k2.m_2 {
        return emptyArray;
    }

    @Override
    public d3.a n() {
        return d3.a.CONSTANT;
    }

    @Override
    public c3.f_2 x() { return c3.f_2.Array; }

    @Override
    public boolean w() { return valueDeserializer == null
            && typeDeserializer == null; }
}
