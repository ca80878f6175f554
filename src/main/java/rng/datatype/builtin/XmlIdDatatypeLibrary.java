/*
 * Datatype library for XML identifier types. "ID" and "IDREF" map to MSV's shared type instances,
 * "IDREFS" is looked up by name from the XSD DatatypeFactory, and anything else throws
 * DatatypeException. Builders wrap the resolved type in DataTypeBuilderImpl, so no parameters are
 * accepted.
 */
package rng.datatype.builtin;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeLibrary;

import com.ctc.wstx.shaded.msv_core.datatype.xsd.DatatypeFactory;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDREFType;
import com.ctc.wstx.shaded.msv_core.datatype.xsd.IDType;

public class XmlIdDatatypeLibrary implements DatatypeLibrary {
    @Override
    public DatatypeBuilder createDatatypeBuilder(String typeName) throws DatatypeException {
        // The type is resolved before the builder exists, so an unknown name fails here.
        return new DataTypeBuilderImpl(createDatatype(typeName));
    }
    @Override
    public Datatype createDatatype(String typeName) throws DatatypeException {
        // Matching is exact and case-sensitive, so "id" is rejected, and a null name throws
        // NullPointerException from equals.
        if(typeName.equals("ID") )
            return IDType.theInstance;
        if(typeName.equals("IDREF"))
            return IDREFType.theInstance;
        if(typeName.equals("IDREFS"))
            return DatatypeFactory.getTypeByName("IDREFS");
        throw new DatatypeException("undefined built-in type:" +typeName);
    }
}
