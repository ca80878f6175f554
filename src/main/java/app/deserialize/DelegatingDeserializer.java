package app.deserialize;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.util.AccessPattern;

/**
 * Deserializer implementation that reads its value through a delegate
 * deserializer and converts the result into the actual type.
 */
public abstract class DelegatingDeserializer<T>
    extends StdDeserializer<T>
    implements ContextualDeserializer
{
    protected final ValueInstantiator creator;

    protected final JavaType valueType;

    protected final JsonDeserializer<Object> valueDeserializer;

    protected final TypeDeserializer typeDeserializer;

    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    @SuppressWarnings("unchecked")
    public DelegatingDeserializer(JavaType vt, ValueInstantiator creator,
            TypeDeserializer typeDeser, JsonDeserializer<?> valueDeser)
    {
        super(vt);
        this.creator = creator;
        valueType = vt;
        valueDeserializer = (JsonDeserializer<Object>) valueDeser;
        typeDeserializer = typeDeser;
    }

    /*
    /**********************************************************
    /* Abstract stuff to implement
    /**********************************************************
     */

    protected abstract DelegatingDeserializer<T> withResolvedDelegate(TypeDeserializer typeDeser,
            JsonDeserializer<?> newDelegatee);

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
    public abstract T getNullValue(DeserializationContext ctxt) throws JsonMappingException;

    @Override
    public ValueInstantiator getValueInstantiator() { return creator; }

    @Override
    public JavaType getValueType() { return valueType; }

    /*
    /**********************************************************
    /* Contextualization
    /**********************************************************
     */

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property)
        throws JsonMappingException
    {
        // A missing delegate is looked up for valueType.getReferencedType(); a preset one is
        // contextualized against the same type.
        JsonDeserializer<?> deser = valueDeserializer;
        if (deser == null) {
            deser = ctxt.findContextualValueDeserializer(valueType.getReferencedType(), property);
        } else { // otherwise directly assigned, probably not contextual yet:
            deser = ctxt.handleSecondaryContextualization(deser, property,
                    valueType.getReferencedType());
        }
        TypeDeserializer td = typeDeserializer;
        if (td != null) {
            td = td.forProperty(property);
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
    public T deserialize(JsonParser p, DeserializationContext ctxt)
        throws IOException
    {
        // With a creator, create the value first and update it
        if (creator != null) {
            // With a creator the value is always built first and then filled through
            // deserialize(p, ctxt, intoValue), so fromDelegateValue is not used on this path.
            return deserialize(p, ctxt, (T) creator.createUsingDefault(ctxt));
        }
        TypeDeserializer typeDeser = typeDeserializer;
        Object delegateValue = (typeDeser == null) ? valueDeserializer.deserialize(p, ctxt)
            : valueDeserializer.deserializeWithType(p, ctxt, typeDeser);
        return fromDelegateValue(delegateValue);
    }

    @Override
    public T deserialize(JsonParser p, DeserializationContext ctxt, T intoValue)
        throws IOException
    {
        Object delegateValue;

        // Update in place only if the delegate supports it and no type handling is involved
        if (!valueDeserializer.supportsUpdate(ctxt.getConfig()).equals(Boolean.FALSE)
                && typeDeserializer == null) {
            Object fromValue = toDelegateValue(intoValue);
            // A null delegate view of intoValue leaves nothing to update, so a fresh value is read
            // and converted instead.
            if (fromValue == null) { // not yet initialized
                TypeDeserializer typeDeser = typeDeserializer;
                delegateValue = (typeDeser == null) ? valueDeserializer.deserialize(p, ctxt)
                   : valueDeserializer.deserializeWithType(p, ctxt, typeDeser);
                return fromDelegateValue(delegateValue);
            }

            delegateValue = valueDeserializer.deserialize(p, ctxt, fromValue);
        } else {
            TypeDeserializer typeDeser = typeDeserializer;
            delegateValue = (typeDeser == null) ? valueDeserializer.deserialize(p, ctxt)
                : valueDeserializer.deserializeWithType(p, ctxt, typeDeser);
        }
        // Both the in-place and the fresh-read branches end here, so subclasses merge the delegate
        // result into intoValue.
        return updateWithDelegateValue(intoValue, delegateValue);
    }

    @Override
    public Object deserializeWithType(JsonParser p, DeserializationContext ctxt,
            TypeDeserializer typeDeserializer)
        throws IOException
    {
        // First: a null token gives the null value right away
        if (p.hasToken(JsonToken.VALUE_NULL)) {
            // A null token never reaches the delegate; getNullValue(ctxt) supplies the value.
            return getNullValue(ctxt);
        }
        // Second: if no polymorphic delegate handling (thru type id), we can just delegate
        if (this.typeDeserializer == null) {
            return deserialize(p, ctxt);
        }
        // The this. prefix is needed because the parameter shadows the field; the result is
        // converted like a plain delegate read.
        return fromDelegateValue(this.typeDeserializer.deserializeTypedFromAny(p, ctxt));
    }

    @Override
    public AccessPattern getEmptyAccessPattern() { return AccessPattern.DYNAMIC; }

    @Override
    public LogicalType logicalType() {
        if (valueDeserializer != null) {
            // Reports the delegate's shape when one is set, otherwise the superclass's.
            return valueDeserializer.logicalType();
        }
        return super.logicalType();
    }
}
