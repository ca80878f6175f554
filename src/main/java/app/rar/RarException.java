/*
 * Checked exception whose message is the name of one ErrorType value, kept alongside it.
 */
package app.rar;

public class RarException extends Exception {

    public enum ErrorType {
        notImplementedYet, crcError, notRarArchive, badRarArchive, unkownError, headerNotInArchive, wrongHeaderType, ioError, rarEncryptedException
    }
    private ErrorType errorType;

    /**
     * A wrapped exception is always recorded as unkownError, keeping e as the cause.
     */
    public RarException(Exception e) {
        super(ErrorType.unkownError.name(), e);
        this.errorType = ErrorType.unkownError;
    }
    public RarException(ErrorType errorType) {
        super(errorType.name());
        this.errorType = errorType;
    }
}
