package rng.datatype.builtin;

import datatype.Datatype;
import datatype.DatatypeBuilder;
import datatype.DatatypeException;
import datatype.DatatypeLibrary;

import types.DatatypeFactory;
import types.IdRefType;
import types.IdType;

public class XmlIdDatatypeLibrary implements DatatypeLibrary {
    @Override
    public DatatypeBuilder createBuilder(String typeName) throws DatatypeException {
        return new DataTypeBuilderImpl(getDatatype(typeName));
    }
    @Override
    public Datatype getDatatype(String typeName) throws DatatypeException {
        // ID and IDREF are singletons, while IDREFS comes from a factory lookup. Any other name
        // throws, and null throws NullPointerException.
        if(typeName.equals("ID") )
            return IdType.INSTANCE;
        if(typeName.equals("IDREF"))
            return IdRefType.INSTANCE;
        if(typeName.equals("IDREFS"))
            return DatatypeFactory.getTypeByName("IDREFS");
        throw new DatatypeException("undefined built-in type:" +typeName);
    }
}
