package app.config;

import com.fasterxml.jackson.databind.cfg.MutableConfigOverride;

/**
 * Mutable variant of {@link ConfigOverridesBase}; setters return this
 * instance to allow chaining.
 */
public class ConfigOverrides extends ConfigOverridesBase
{
    public ConfigOverrides setDefaultMergeable(Boolean b) {
        _defaultMergeable = b;
        return this;
    }

    /*
    /**********************************************************
    /* Specific per-type overrides
    /**********************************************************
     */

    public ConfigOverrides setOverride(ConfigOverrideType type, MutableConfigOverride config) {
        // The slot is the enum ordinal, so each ConfigOverrideType holds at most one override, and
        // setting it again replaces the previous one.
        _byType[type.ordinal()] = config;
        return this;
    }
}
