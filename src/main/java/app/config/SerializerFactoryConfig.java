package app.config;

import java.io.Serializable;

import com.fasterxml.jackson.databind.util.ArrayBuilders;
import com.fasterxml.jackson.databind.util.ArrayIterator;

import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.Serializers;

/**
 * Object that contains baseline configuration for serializer
 * factory objects. Essentially immutable object; modified copies
 * are created by the {@code with...} methods.
 */
public final class SerializerFactoryConfig
    implements Serializable
{
    /**
     * Shared empty arrays stand in for null, so the has... checks and iterable accessors never
     * need a null check.
     */
    protected final static Serializers[] NO_SERIALIZERS = new Serializers[0];

    protected final static BeanSerializerModifier[] NO_MODIFIERS = new BeanSerializerModifier[0];

    /*
    /**********************************************************
    /* Configuration settings
    /**********************************************************
     */
    
    /**
     * Configured additional serializer providers; empty if none are registered.
     */
    protected final Serializers[] serializers;

    /**
     * Second set of configured additional serializer providers; empty if none are registered.
     */
    protected final Serializers[] deserializers;

    /**
     * Configured bean serializer modifiers; empty if none are registered.
     */
    protected final BeanSerializerModifier[] serializerModifiers;

    /*
    /**********************************************************
    /* Life-cycle
    /**********************************************************
     */

    public SerializerFactoryConfig() {
        // All three lists start empty.
        this(null, null, null);
    }

    protected SerializerFactoryConfig(Serializers[] allAdditionalSerializers,
            Serializers[] allAdditionalDeserializers,
            BeanSerializerModifier[] modifiers)
    {
        // The first argument fills deserializers and the second fills serializers. The with...
        // methods pass deserializers first so each list stays in its own slot. A null argument
        // becomes a shared empty array.
        deserializers = (allAdditionalSerializers == null) ? 
                NO_SERIALIZERS : allAdditionalSerializers;
        serializers = (allAdditionalDeserializers == null) ? 
                NO_SERIALIZERS : allAdditionalDeserializers;
        serializerModifiers = (modifiers == null) ? 
                NO_MODIFIERS : modifiers;
    }

    public boolean hasSerializers() {
        return serializers.length > 0;
    }

    public boolean hasSerializerModifiers() {
        return serializerModifiers.length > 0;
    }

    /*
    /**********************************************************
    /* Accessors
    /**********************************************************
     */

    public Iterable<Serializers> getSerializers() {
        return new ArrayIterator<Serializers>(serializers);
    }

    public Iterable<BeanSerializerModifier> getSerializerModifiers() {
        return new ArrayIterator<BeanSerializerModifier>(serializerModifiers);
    }

    public Iterable<Serializers> getDeserializers() {
        return new ArrayIterator<Serializers>(deserializers);
    }
    
    /*
    /**********************************************************
    /* Factory methods for creating modified copies
    /**********************************************************
     */

    /**
     * Method for constructing a new instance with additional serializer providers.
     */
    public SerializerFactoryConfig withAdditionalSerializers(Serializers additional)
    {
        // Null is rejected before insertion. The result is a new config holding the updated list;
        // the other two arrays are shared with this one.
        if (additional == null) {
            throw new IllegalArgumentException("Cannot pass null Serializers");
        }
        Serializers[] s = ArrayBuilders.insertInListNoDup(serializers, additional);
        return new SerializerFactoryConfig(deserializers, s, serializerModifiers);
    }

    /**
     * Method for constructing a new instance with additional providers in the second set.
     */
    public SerializerFactoryConfig withAdditionalDeserializers(Serializers additional)
    {
        if (additional == null) {
            throw new IllegalArgumentException("Cannot pass null Serializers");
        }
        // Same rule as withAdditionalSerializers, applied to the second set of providers.
        Serializers[] d = ArrayBuilders.insertInListNoDup(deserializers, additional);
        return new SerializerFactoryConfig(d, serializers, serializerModifiers);
    }

    /**
     * Method for constructing a new instance with additional bean serializer modifier.
     */
    public SerializerFactoryConfig withSerializerModifier(BeanSerializerModifier modifier)
    {
        if (modifier == null) {
            throw new IllegalArgumentException("Cannot pass null modifier");
        }
        // Null is rejected. The new config shares both provider arrays with this one.
        BeanSerializerModifier[] modifiers = ArrayBuilders.insertInListNoDup(serializerModifiers, modifier);
        return new SerializerFactoryConfig(deserializers, serializers, modifiers);
    }
}
