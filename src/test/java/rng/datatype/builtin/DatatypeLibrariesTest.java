package rng.datatype.builtin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv.relaxng_datatype.ValidationContext;

import org.junit.Test;

public class DatatypeLibrariesTest {
    private final ValidationContext context = new ValidationContext() {
        public String resolveNamespacePrefix(String prefix) { return null; }
        public String getBaseUri() { return null; }
        public boolean isUnparsedEntity(String name) { return false; }
        public boolean isNotation(String name) { return false; }
    };

    @Test
    public void validatesTokenAndId() throws Exception {
        Datatype token = BuiltinDatatypeLibrary.INSTANCE.createDatatype("token");
        assertTrue(token.isValid("  two   words ", context));
        assertTrue(token.sameValue(token.createValue("a  b", context), token.createValue(" a b ", context)));

        Datatype id = new XmlIdDatatypeLibrary().createDatatype("ID");
        assertEquals(Datatype.ID_TYPE_ID, id.getIdType());
        assertTrue(id.isValid("item1", context));
        assertFalse(id.isValid("1item", context));
    }

    @Test
    public void rejectsUnknownTypesAndParameters() throws Exception {
        try {
            BuiltinDatatypeLibrary.INSTANCE.createDatatype("ID");
            fail();
        } catch (DatatypeException expected) {
        }
        try {
            new XmlIdDatatypeLibrary().createDatatypeBuilder("IDREF").addParameter("length", "3", context);
            fail();
        } catch (DatatypeException expected) {
            assertEquals("no parameter is available for RELAX NG built-in types.", expected.getMessage());
        }
    }
}
