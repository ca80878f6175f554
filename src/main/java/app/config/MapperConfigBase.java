/*
 * Shared base for immutable mapper configuration objects. It keeps the type factory, abstract-type
 * resolver, class introspector, mix-in handler and a ConfigOverrideStore, and answers visibility,
 * inclusion, mergeability and format questions by layering global defaults, annotation
 * introspector results and per-type overrides. Changes never modify an instance: the with... and
 * feature methods build new objects through the subclass hooks with(BaseSettings) and
 * withFeatureFlags(long). The three copy constructors carry every field of this class across by
 * reference. Feature toggles return this same instance when the bit set would not change.
 */
package app.config;

import com.fasterxml.jackson.databind.cfg.CoercionConfigs;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import app.annotation.SetterInfo;
import app.annotation.VisibilityConfig;

import com.fasterxml.jackson.core.Base64Variant;

import com.fasterxml.jackson.databind.introspect.ClassIntrospector;
import com.fasterxml.jackson.databind.util.ClassUtil;

import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.core.PrettyPrinter;

import com.fasterxml.jackson.databind.AbstractTypeResolver;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;

import com.fasterxml.jackson.databind.type.TypeFactory;

/**
 * Intermediate base class for mapper configuration objects.
 * Contains shared mechanisms to simplify implementation.
 *
 * @param <CFG> Concrete configuration type
 * @param <T> Self-reference of mapper-specific configuration type,
 *   used for simplifying chaining.
 */
public abstract class MapperConfigBase<CFG extends ConfigFeature, T extends MapperConfigBase<CFG,T>>
    extends MapperConfig<T>
{
    /**
     * Returned by getConfigOverride when a type has no entry, so callers never get null.
     */
    protected final static ConfigOverride defaultConfig = ConfigOverride.empty();
    /**
     * Bit set of default mapper features, the starting mapperFeatures of every config built by the
     * first constructor.
     */
    private final static long defaultFeatures = MapperFeature.collectLongDefaults();
    /**
     * OR of the five auto-detect feature bits; getBaseVisibilityChecker compares against it to
     * skip all five checks when every one is enabled.
     */
    private final static long autoDetectMask = MapperFeature.AUTO_DETECT_FIELDS.getLongMask()
            | MapperFeature.AUTO_DETECT_GETTERS.getLongMask()
            | MapperFeature.AUTO_DETECT_IS_GETTERS.getLongMask()
            | MapperFeature.AUTO_DETECT_SETTERS.getLongMask()
            | MapperFeature.AUTO_DETECT_CREATORS.getLongMask();

    /*
    /**********************************************************
    /* Immutable configuration, shared, common
    /**********************************************************
     */

    protected final AbstractTypeResolver abstractTypes;

    protected final TypeFactory typeFactory;

    /**
     * Used by introspectorFor and introspectorForType whenever configuredIntrospector is null.
     */
    protected final ClassIntrospector introspector;

    /**
     * Explicitly configured introspector, if any; null when it is to be
     * looked up per type.
     */
    protected final BeanDescription configuredIntrospector;

    /**
     * Each constructor sets this to null or copies it from another instance, so it is null in
     * every instance and getRootType returns null.
     */
    protected final Class<?> rootType;

    /*
    /**********************************************************
    /* Other configuration
    /**********************************************************
     */

    protected final MixInHandler mixInResolver;

    /**
     * Storage for per-type config overrides.
     */
    protected final ConfigOverrideStore configOverrides;
    

    /*
    /**********************************************************
    /* Constructors: sub-classes use
    /**********************************************************
     */

    protected MapperConfigBase(BaseSettings base, TypeFactory typeFactory,
            AbstractTypeResolver abstractTypes, ClassIntrospector intr,
            ConfigOverrideStore configOverrides)
    {
        // A fresh configuration starts from the default features, no configured introspector and a
        // new default mix-in handler; the override store passed in is kept by reference.
        super(base, defaultFeatures);
        this.abstractTypes = abstractTypes;
        this.typeFactory = typeFactory;
        this.introspector = intr;
        configuredIntrospector = null;
        this.rootType = null;
        this.mixInResolver = MixInHandler.createDefault();
        this.configOverrides = configOverrides;
    }

    /*
    /**********************************************************
    /* Copy constructors etc
    /**********************************************************
     */

    protected MapperConfigBase(MapperConfigBase<CFG,T> src) {
        // Copy constructors share every field with src by reference; this one changes nothing
        // beyond what the MapperConfig copy does.
        super(src);
        abstractTypes = src.abstractTypes;
        typeFactory = src.typeFactory;
        introspector = src.introspector;
        configuredIntrospector = src.configuredIntrospector;
        rootType = src.rootType;
        mixInResolver = src.mixInResolver;
        configOverrides = src.configOverrides;
    }

    protected MapperConfigBase(MapperConfigBase<CFG,T> src, BaseSettings base) {
        // Same sharing, with base replaced by the given settings.
        super(src, base);
        abstractTypes = src.abstractTypes;
        typeFactory = src.typeFactory;
        introspector = src.introspector;
        configuredIntrospector = src.configuredIntrospector;
        rootType = src.rootType;
        mixInResolver = src.mixInResolver;
        configOverrides = src.configOverrides;
    }

    protected MapperConfigBase(MapperConfigBase<CFG,T> src, long mapperFeatures) {
        // Same sharing, with the mapper feature bits replaced by mapperFeatures.
        super(src, mapperFeatures);
        abstractTypes = src.abstractTypes;
        typeFactory = src.typeFactory;
        introspector = src.introspector;
        configuredIntrospector = src.configuredIntrospector;
        rootType = src.rootType;
        mixInResolver = src.mixInResolver;
        configOverrides = src.configOverrides;
    }
    
    /**
     * "Copy-constructor" that will be used when a new configuration
     * object is constructed, to allow for possible sub-classing of
     * the configuration object
     */
    protected abstract T with(BaseSettings settings);

    /**
     * "Copy-constructor" that will be used when a new configuration
     * object is constructed, to allow for possible sub-classing of
     * the configuration object
     */
    protected abstract T withFeatureFlags(long flags);
    
    /*
    /**********************************************************
    /* MapperConfig implementation/overrides
    /**********************************************************
     */

    @Override
    public final VisibilityChecker<?> getDefaultVisibilityChecker(Class<?> baseType,
            BeanProperty property)
    {
        // Layers three sources, later ones winning: a base checker (the standard default for enum
        // types, otherwise getBaseVisibilityChecker), then the annotation introspector's
        // auto-detect settings for the property, then the visibility stored in the per-type
        // override for baseType.
        VisibilityChecker<?> checker;

        // no default visibility for Enums, so:
        if (ClassUtil.isEnumType(baseType)) {
            checker = VisibilityChecker.Std.defaultInstance();
        } else {
            checker = getBaseVisibilityChecker();
        }
        AnnotationIntrospector intr = getAnnotationIntrospector();
        if (intr != null) {
            checker = intr.findAutoDetectVisibility(property, checker);
        }
        // and finally apply per-type overrides
        final ConfigOverride co = configOverrides.findOverride(baseType);
        if (co != null) {
            checker = checker.withOverrides(co.getVisibility());
        }
        return checker;
    }

    /**
     * Returns the configured introspector, or looks one up for the given class.
     */
    public BeanDescription introspectorFor(Class<?> forType)
    {
        // A configured introspector, when set, is returned for every type and forType is ignored.
        BeanDescription intr = configuredIntrospector;
        if (intr == null) {
            intr = introspector.forClass(forType, this);
        }
        return intr;
    }

    public BeanDescription introspectorForType(JavaType forType)
    {
        // Same rule as introspectorFor, keyed by JavaType.
        BeanDescription intr = configuredIntrospector;
        if (intr == null) {
            intr = introspector.forType(forType, this);
        }
        return intr;
    }
    
    public final Class<?> getRootType() { return rootType; }

    public final MixInHandler getMixInHandler() {
        return mixInResolver;
    }
    
    public Boolean getDefaultMergeable(Class<?> baseType)
    {
        // A per-type mergeable value wins when set; otherwise the global default is used. Example:
        // an override for baseType whose mergeable is null falls through to the global value,
        // which may also be null.
        ConfigOverride co = configOverrides.findOverride(baseType);
        if (co != null) {
            Boolean B = co.getMergeable();
            if (B != null) {
                return B;
            }
        }
        // nothing? Use global override, which may be null as well
        return configOverrides.getDefaultMergeable();
    }

    @Override
    public final Class<?> mapAbstractType(Class<?> cls)
    {
        // Delegates to the abstract-type resolver given at construction.
        return abstractTypes.resolve(cls);
    }

    /*
    /********************************************************************** 
    /* Accessors for common config objects
    /********************************************************************** 
     */

    public final JsonInclude.Value findOverriddenFormat(Class<?> baseType) {
        // Returns null when baseType has no override or its override has no format.
        ConfigOverride co = configOverrides.findOverride(baseType);
        if (co != null) {
            JsonInclude.Value f = co.getFormat();
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    public final JsonInclude.Value getDefaultInclusion(Class<?> baseType, BeanProperty prop) {
        AnnotationIntrospector intr = getAnnotationIntrospector();
        // Merges the annotation introspector's value for prop with the per-type value for
        // baseType; either side may be null, and with no introspector only the per-type value
        // feeds the merge.
        return JsonInclude.Value.merge((intr == null) ? null : intr.findFormat(this, prop),
                findOverriddenFormat(baseType));
    }

    public final JsonSetter.Value getRootDefaultInclusion() {
        // Global inclusion default from the override store; may be null, which
        // getDefaultPropertyInclusion handles.
        return configOverrides.getDefaultInclusion();
     }

    public final SetterInfo.Value findSetterInfo(Class<?> baseType, BeanProperty prop) {
        AnnotationIntrospector intr = getAnnotationIntrospector();
        // Null when no annotation introspector is configured; baseType is not consulted.
        return (intr == null) ? null : intr.findSetterInfo(this, prop);
    }

    public final VisibilityChecker<?> getBaseVisibilityChecker() {
        VisibilityChecker<?> base = configOverrides.getDefaultVisibilityChecker();

        // Turn off auto-detection for each disabled auto-detect feature
        if ((mapperFeatures & autoDetectMask) != autoDetectMask) {
            if (!isEnabled(MapperFeature.AUTO_DETECT_FIELDS)) {
                base = base.withFieldVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_GETTERS)) {
                base = base.withGetterVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_IS_GETTERS)) {
                base = base.withIsGetterVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_SETTERS)) {
                base = base.withSetterVisibility(JsonAutoDetect.Visibility.NONE);
            }
            if (!isEnabled(MapperFeature.AUTO_DETECT_CREATORS)) {
                base = base.withCreatorVisibility(JsonAutoDetect.Visibility.NONE);
            }
        }
        return base;
    }

    /*
    /********************************************************************** 
    /* Other accessors
    /********************************************************************** 
     */

    public final BeanDescription getConfiguredIntrospectorOverride() {
        return configuredIntrospector;
    }

    public final TypeFactory getTypeFactory() { return typeFactory; }

    /*
    /**********************************************************************
    /* Factory method impls, simple
    /**********************************************************************
     */

    /**
     * Method that allows changing the {@link Base64Variant} used by this configuration.
     *
     * @param base64Variant New default variant to use
     *
     * @return Newly configured instance
     */
    public final T withBase64Variant(Base64Variant base64Variant) {
        // Builds the copy through the subclass hook with(BaseSettings).
        return with(base.withBase64Variant(base64Variant));
    }

    /**
     * Method that allows changing which {@link PrettyPrinter} to use.
     *
     * @return Newly configured instance
     */
    public final T withPrettyPrinter(PrettyPrinter pp) {
        return with(base.withPrettyPrinter(pp));
    }

    /*
    /**********************************************************************
    /* Factory method impls, MapperConfig
    /**********************************************************************
     */

    public final T enableFeatures(MapperFeature... features) {
        long newMapperFlags = this.mapperFeatures;
        // ORs in each feature's mask. If every feature was already on, the flags are unchanged and
        // this instance is returned instead of a copy; an empty argument list does the same.
        for (MapperFeature f : features) {
            newMapperFlags |= f.getLongMask();
        }
        return (newMapperFlags == this.mapperFeatures) ? (T) this : withFeatureFlags(newMapperFlags);
    }

    public final T withAnnotationIntrospector(AnnotationIntrospector intr) {
        return with(base.withAnnotationIntrospector(intr));
    }

    public final T disableFeatures(MapperFeature... features)
    {
        long newMapperFlags = this.mapperFeatures;
        for (MapperFeature f : features) {
            // Clears each feature's bit with AND NOT; as in enableFeatures, no change returns this
            // instance.
            newMapperFlags &= ~f.getLongMask();
        }
        return (newMapperFlags == this.mapperFeatures) ? (T) this : withFeatureFlags(newMapperFlags);
    }
    
    @Override
    public final ConfigOverride getConfigOverride(Class<?> type) {
        ConfigOverride mco = configOverrides.findOverride(type);
        if (mco == null) { // no overrides for the type? Return immutable constant defaults
            return defaultConfig;
        }
        return mco;
    }

    /**
     * Combines the property type's inclusion override with the defaults of the base type.
     */
    @Override
    public final JsonSetter.Value getPropertyInclusion(Class<?> baseType, Class<?> propertyType) {
        // Starts from baseType's default inclusion (root default plus baseType's own override),
        // then applies propertyType's include-as-property override on top. If that default is
        // null, the property-type override is returned alone, possibly null.
        JsonSetter.Value baseOverride = getConfigOverride(propertyType).getIncludeAsProperty();
        JsonSetter.Value base = getDefaultPropertyInclusion(baseType);
        if (base == null) {
            return baseOverride;
        }
        return base.withOverrides(baseOverride);
    }

    @Override
    public Boolean getGlobalMergeable() {
        return configOverrides.getDefaultMergeable();
    }

    @Override
    public final VisibilityConfig.Value getDefaultVisibility(Class<?> baseType) {
        return configOverrides.findDefaultVisibility(baseType);
    }

    @Override
    public final JsonSetter.Value getDefaultPropertyInclusion(Class<?> baseType) {
        // Root default overlaid with baseType's own include override; if the root default is null
        // the type's override is returned alone.
        JsonSetter.Value baseOverride = getConfigOverride(baseType).getInclude();
        JsonSetter.Value base = getRootDefaultInclusion();
        if (base == null) {
            return baseOverride;
        }
        return base.withOverrides(baseOverride);
    }

    /**
     * Accessor for the shared coercion configuration.
     */
    @Override
    public final CoercionConfigs.Builder getCoercionConfig() {
        // Read from configOverrides, which copies of this configuration share by reference.
        return configOverrides.getCoercionConfig();
    }
}
