package app.rar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;

import org.junit.Test;

public class RarExceptionTest {
    @Test
    public void namesItsType() {
        assertEquals("crcError", new RarException(RarException.ErrorType.crcError).getMessage());
        IOException cause = new IOException("disk");
        RarException wrapped = new RarException(cause);
        assertEquals("unkownError", wrapped.getMessage());
        assertSame(cause, wrapped.getCause());
    }
}
