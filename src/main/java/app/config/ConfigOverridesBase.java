package app.config;

import com.fasterxml.jackson.databind.cfg.MutableConfigOverride;

/**
 * Per-type config overrides, one slot per {@link ConfigOverrideType} (its ordinal), and the
 * default for merging; {@link ConfigOverrides} sets them.
 */
public class ConfigOverridesBase
{
    protected Boolean _defaultMergeable;

    protected final MutableConfigOverride[] _byType =
            new MutableConfigOverride[ConfigOverrideType.values().length];
}
