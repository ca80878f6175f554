package app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;

import org.junit.Test;

public class ProcessParserTest {
    @Test
    public void numberPatternTakesTheSecondColumn() {
        Matcher m = ProcessParser.numberPattern.matcher("u0_a12    4321  1  123456 S com.example");
        assertTrue(m.matches());
        assertEquals("4321", m.group(1));
        assertFalse(ProcessParser.numberPattern.matcher("USER PID PPID").matches());
    }
}
