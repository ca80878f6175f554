package app.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.core.Item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ValueHandlerTest {
    @Test
    public void handlesItemsAndHoldsMaps() throws Exception {
        List<String> subjects = new ArrayList<>();
        ValueHandler handler = (item, subject) -> subjects.add(subject);
        handler.handle(new Item(), "first");
        assertEquals("[first]", subjects.toString());

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(new MapHolder());
        assertNotNull(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }
}
