package app.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NameValuePairTest {
    @Test
    public void exposesNameAndValue() {
        NameValuePair pair = new NameValuePair() {
            public String getName() { return "user"; }
            public String getValue() { return "anna"; }
        };
        assertEquals("user=anna", pair.getName() + "=" + pair.getValue());
    }
}
