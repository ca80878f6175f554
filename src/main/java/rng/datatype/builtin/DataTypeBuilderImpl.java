/*
 * Builder that hands back a fixed, already-resolved datatype and refuses every facet parameter;
 * both datatype libraries in this package create their builders through it. Errors are raised with
 * messages taken from MSV's RELAX NG resource bundle.
 */
package rng.datatype.builtin;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import com.ctc.wstx.shaded.msv.relaxng_datatype.Datatype;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeBuilder;
import com.ctc.wstx.shaded.msv.relaxng_datatype.DatatypeException;
import com.ctc.wstx.shaded.msv.relaxng_datatype.ValidationContext;

class DataTypeBuilderImpl implements DatatypeBuilder {
    /**
     * Looks up the message pattern by key in the MSV RELAX NG Messages bundle and fills it with
     * MessageFormat. A missing bundle or key makes the lookup throw MissingResourceException
     * instead of returning a message.
     */
    protected String formatMessage(String propertyName, Object[] args) {
        final ResourceBundle rsrcBundle = ResourceBundle.getBundle("com.ctc.wstx.shaded.msv_core.grammar.relaxng.Messages");
        final String format = rsrcBundle.getString(propertyName);
        return MessageFormat.format(format, args);
    }

    DataTypeBuilderImpl( Datatype dt ) { this.datatype=dt; }

    /** the target datatype. */
    private final Datatype datatype;

    @Override
    public Datatype createDatatype() {
        // Returns the same datatype given at construction on every call, since no parameters can
        // change it.
        return datatype;
    }

    @Override
    public void addParameter( String name, String value, ValidationContext context )
            throws DatatypeException {
        // Every parameter is rejected whatever its name or value, so these datatypes take no
        // facets, and no message arguments are supplied.
        throw new DatatypeException(
                formatMessage("DataTypeBuilderImpl.ParameterUnsupported",null));
    }
}
