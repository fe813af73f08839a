package bravimex.hub;

/**
 * Base exception that carries a ViewerExceptionCode for identifying the specific
 * type of error that occurred. Any specific details about what occurred are given by the message.
 */
public abstract class ViewerException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable, and false unless a constructor sets it.
     */
    public boolean temporary = false;

    private final ViewerExceptionCode _errorCode;

    public ViewerException(ViewerExceptionCode errorCode, String message)
    {
        // The code is appended by its enum name, not its number. For example, message "Timeout"
        // with NETWORK_UNAVAILABLE gives "Timeout (Code NETWORK_UNAVAILABLE)".
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(message + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, Throwable cause, boolean temporary)
    {
        super(message + " (Code " + errorCode + ")", cause);
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    public ViewerException(ViewerExceptionCode errorCode, String message, boolean temporary)
    {
        super(message + " (Code " + errorCode + ")");
        _errorCode = errorCode;
        this.temporary = temporary;
    }

    public ViewerExceptionCode getErrorCode()
    {
        return _errorCode;
    }

    public String getUserFacingErrorMessage()
    {
        // Always null here. Subclasses may override it, so callers must handle a null message.
        return null;
    }
}
