/*
 * RELAX NG datatype library that recognises only "string" and "token", mapping them to the shared
 * MSV XSD type instances; any other name throws DatatypeException. Builders wrap the resolved type
 * in DataTypeBuilderImpl, which rejects every parameter. One shared INSTANCE is exposed, and the
 * constructor is protected, so other code obtains the library through INSTANCE or a subclass.
 */
package rng.datatype.builtin;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibrary;

import com.ctc.wstx.shaded.msv_core.datatype.xsd.StringType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.TokenType;

public class BuiltinDatatypeLibrary implements DatatypeLibrary {

    /** singleton instance. */
    public static final BuiltinDatatypeLibrary INSTANCE = new BuiltinDatatypeLibrary();

    protected BuiltinDatatypeLibrary() {
    }

    @Override
    public DatatypeBuilder createDatatypeBuilder(String localName) throws DatatypeException {
        return new DataTypeBuilderImpl(createDatatype(localName));
    }
    @Override
    public Datatype createDatatype(String typeName) throws DatatypeException {
        // Matching is exact and case-sensitive, so "String" is rejected, and because equals is
        // called on the argument, a null name throws NullPointerException rather than
        // DatatypeException.
        if(typeName.equals("string") )
            return StringType.theInstance;
        if(typeName.equals("token") )
            return TokenType.theInstance;
        throw new DatatypeException("undefined built-in type:" +typeName);
    }

}
