package app.deserialize;

import java.io.IOException;

/**
 * Deserializer implementation that reads its value through a delegate
 * deserializer and converts the result into the actual type.
 */
public abstract class DelegatingDeserializer<T>
    extends c0_2<T>
    implements n2.i_2
{
    protected final n2.x_2 creator;

    protected final k2.k_2 valueType;

    protected final k2.l_2<Object> valueDeserializer;

    protected final v2.e_2 typeDeserializer;

    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    @SuppressWarnings("unchecked")
    public DelegatingDeserializer(k2.k_2 vt, n2.x_2 creator,
            v2.e_2 typeDeser, k2.l_2<?> valueDeser)
    {
        super(vt);
        this.creator = creator;
        valueType = vt;
        valueDeserializer = (k2.l_2<Object>) valueDeser;
        typeDeserializer = typeDeser;
    }

    /*
    /**********************************************************
    /* Abstract stuff to implement
    /**********************************************************
     */

    protected abstract DelegatingDeserializer<T> withResolvedDelegate(v2.e_2 typeDeser,
            k2.l_2<?> newDelegatee);

    /**
     * Method called to convert from delegate type into actual type to deserialize.
     *
     * @param intermediateResult Value from delegate deserializer
     *
     * @return Actual value to return from this deserializer
     */
    public abstract T fromDelegateValue(Object intermediateResult);

    /**
     * Method called to convert from and update actual value type to delegate type
     * and update accordiongly.
     *
     * @param intermediateResult Value from delegate deserializer
     *
     * @return Updated value to use
     */
    public abstract T updateWithDelegateValue(T value, Object intermediateResult);

    /**
     * @param actualValue Actual return value of deserializer
     *
     * @return Representation value that {@link #fromDelegateValue} would convert
     *   to {@code actualValue}; needed when updating value
     */
    public abstract Object toDelegateValue(T actualValue);

    @Override
    public abstract T d(k2.h_2 ctxt) throws k2.m_2;

    @Override
    public n2.x_2 R0() { return creator; }

    @Override
    public k2.k_2 S0() { return valueType; }

    /*
    /**********************************************************
    /* Contextualization
    /**********************************************************
     */

    @Override
    public k2.l_2<?> a(k2.h_2 ctxt, k2.d_2 property) throws k2.m_2
    {
        // A missing delegate is looked up for valueType.d(); a preset one is contextualized
        // against the same type.
        k2.l_2<?> deser = valueDeserializer;
        if (deser == null) {
            deser = ctxt.R(valueType.d(), property);
        } else { // otherwise directly assigned, probably not contextual yet:
            deser = ctxt.q0(deser, property, valueType.d());
        }
        v2.e_2 td = typeDeserializer;
        if (td != null) {
            td = td.k(property);
        }
        // Returns this when contextualization changed neither delegate nor type deserializer,
        // avoiding a needless copy.
        return (deser == valueDeserializer) && (td == typeDeserializer) ? this
                : withResolvedDelegate(td, deser);
    }

    /*
    /**********************************************************
    /* Deserialization methods that need forwarding
    /**********************************************************
     */

    @Override
    @SuppressWarnings("unchecked")
    public T i(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt)
        throws IOException
    {
        // With a creator, create the value first and update it
        if (creator != null) {
            // With a creator the value is always built first and then filled through j, so
            // fromDelegateValue is not used on this path.
            return j(p, ctxt, (T) creator.G(ctxt));
        }
        v2.e_2 typeDeser = typeDeserializer;
        Object delegateValue = (typeDeser == null) ? valueDeserializer.i(p, ctxt)
            : valueDeserializer.k(p, ctxt, typeDeser);
        return fromDelegateValue(delegateValue);
    }

    @Override
    public T j(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt, T intoValue)
        throws IOException
    {
        Object delegateValue;

        // Update in place only if the delegate supports it and no type handling is involved
        if (!valueDeserializer.y(ctxt.o()).equals(Boolean.FALSE)
                && typeDeserializer == null) {
            Object fromValue = toDelegateValue(intoValue);
            // A null delegate view of intoValue leaves nothing to update, so a fresh value is read
            // and converted instead.
            if (fromValue == null) { // not yet initialized
                v2.e_2 typeDeser = typeDeserializer;
                delegateValue = (typeDeser == null) ? valueDeserializer.i(p, ctxt)
                   : valueDeserializer.k(p, ctxt, typeDeser);
                return fromDelegateValue(delegateValue);
            }

            delegateValue = valueDeserializer.j(p, ctxt, fromValue);
        } else {
            v2.e_2 typeDeser = typeDeserializer;
            delegateValue = (typeDeser == null) ? valueDeserializer.i(p, ctxt)
                : valueDeserializer.k(p, ctxt, typeDeser);
        }
        // Both the in-place and the fresh-read branches end here, so subclasses merge the delegate
        // result into intoValue.
        return updateWithDelegateValue(intoValue, delegateValue);
    }

    @Override
    public Object k(com.fasterxml.jackson.core.JsonParser p, k2.h_2 ctxt,
            v2.e_2 typeDeserializer)
        throws IOException
    {
        // First: a null token gives the null value right away
        if (p.M0(com.fasterxml.jackson.core.JsonToken.VALUE_NULL)) {
            // A null token never reaches the delegate; d(ctxt) supplies the value.
            return d(ctxt);
        }
        // Second: if no polymorphic delegate handling (thru type id), we can just delegate
        if (this.typeDeserializer == null) {
            return i(p, ctxt);
        }
        // The this. prefix is needed because the parameter shadows the field; the result is
        // converted like a plain delegate read.
        return fromDelegateValue(this.typeDeserializer.d(p, ctxt));
    }

    @Override
    public d3.a n() { return d3.a.DYNAMIC; }

    @Override
    public c3.f_2 x() {
        if (valueDeserializer != null) {
            // Reports the delegate's shape when one is set, otherwise the superclass's.
            return valueDeserializer.x();
        }
        return super.x();
    }
}
