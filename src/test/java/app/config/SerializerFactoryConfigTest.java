package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.cfg.MutableConfigOverride;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.ser.Serializers;

import org.junit.Test;

public class SerializerFactoryConfigTest {
    @Test
    public void addsSerializers() {
        SerializerFactoryConfig empty = new SerializerFactoryConfig();
        assertFalse(empty.hasSerializers());
        SimpleSerializers extra = new SimpleSerializers();
        SerializerFactoryConfig config = empty.withAdditionalSerializers(extra);
        assertTrue(config.hasSerializers());
        Serializers first = config.getSerializers().iterator().next();
        assertSame(extra, first);
        assertFalse(config.getDeserializers().iterator().hasNext());
    }

    @Test
    public void overrideReplacesTheTypesSlot() {
        MutableConfigOverride later = new MutableConfigOverride().setMergeable(true);
        ConfigOverrides overrides = new ConfigOverrides().setDefaultMergeable(false)
                .setOverride(ConfigOverrideType.MAP, new MutableConfigOverride())
                .setOverride(ConfigOverrideType.MAP, later);
        assertSame(later, overrides._byType[ConfigOverrideType.MAP.ordinal()]);
        assertNull(overrides._byType[ConfigOverrideType.ARRAY.ordinal()]);
        assertEquals(Boolean.FALSE, overrides._defaultMergeable);
    }
}
