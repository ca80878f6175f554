package rng.datatype.builtin;

import datatype.Datatype;
import datatype.DatatypeBuilder;
import datatype.DatatypeException;
import datatype.DatatypeLibrary;

import types.StringType;
import types.TokenType;

public class BuiltinDatatypeLibrary implements DatatypeLibrary {

    /** singleton instance. */
    public static final BuiltinDatatypeLibrary INSTANCE = new BuiltinDatatypeLibrary();

    /**
     * Protected so subclasses can still exist, while other callers use INSTANCE.
     */
    protected BuiltinDatatypeLibrary() {
    }

    @Override
    public DatatypeBuilder createBuilder(String localName) throws DatatypeException {
        // Unknown names throw here, before any builder is created.
        return new DataTypeBuilderImpl(getDatatype(localName));
    }
    @Override
    public Datatype getDatatype(String typeName) throws DatatypeException {
        // Only "string" and "token" are known. Matching is case-sensitive, and a null name throws
        // NullPointerException.
        if(typeName.equals("string") )
            return StringType.INSTANCE;
        if(typeName.equals("token") )
            return TokenType.INSTANCE;
        throw new DatatypeException("undefined built-in type:" +typeName);
    }

}
