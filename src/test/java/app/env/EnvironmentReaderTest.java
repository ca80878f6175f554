package app.env;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

public class EnvironmentReaderTest {
    @Test
    public void readsTheProcessEnvironment() throws Exception {
        Properties env = EnvironmentReader.readEnvironment(false);
        assertEquals(System.getenv("PATH"), env.getProperty("PATH"));
    }
}
