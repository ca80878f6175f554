package app.binary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drew.lang.BufferBoundsException;
import com.drew.lang.Rational;

import org.junit.Test;

public class ByteArrayInputTest {
    @Test
    public void readsBothByteOrders() throws Exception {
        ByteArrayInput reader = new ByteArrayInput(new byte[] {0x01, 0x02, 0x03, 0x04});
        assertEquals(0x01020304, reader.readInt(0));
        assertEquals(0x0102, reader.readUnsignedShort(0));
        reader.setBigEndian(false);
        assertEquals(0x04030201, reader.readInt(0));
        assertEquals(0x0201, reader.readUnsignedShort(0));
        try {
            reader.readInt(2);
            fail();
        } catch (BufferBoundsException expected) {
        }
    }

    @Test
    public void convertsDegreesMinutesSeconds() {
        Double decimal = GeoCoordinate.toDecimal(new Rational(51, 1), new Rational(30, 1), new Rational(36, 1), true);
        assertEquals(-51.51, decimal, 1e-9);
    }
}
