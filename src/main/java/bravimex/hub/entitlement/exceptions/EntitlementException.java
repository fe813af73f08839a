/*
 * Base exception for entitlement failures. Each constructor forwards its error code, message,
 * optional cause and user-facing flag unchanged to ViewerException. getUserFacingErrorMessage
 * turns the error code into localized text, and subclasses fall back to it.
 */
package bravimex.hub.entitlement.exceptions;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.ViewerException;
import bravimex.hub.ViewerExceptionCode;

/**
 * Base class for exceptions related to entitlements
 */
public class EntitlementException extends ViewerException
{
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
    
    public EntitlementException(ViewerExceptionCode errorCode, String message, Throwable cause, boolean isUserFacingErrorMessageSet)
    {
        super(errorCode, message, cause, isUserFacingErrorMessageSet);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    public EntitlementException(ViewerExceptionCode errorCode, String message, boolean isUserFacingErrorMessageSet)
    {
        super(errorCode, message, isUserFacingErrorMessageSet);
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        // Only INVALID_CREDENTIALS has text here. Any other code returns null, so callers must
        // cope with a missing user-facing message.
        switch (this.getErrorCode())
        {
            case INVALID_CREDENTIALS:
                return MainApplication.getResourceString(R.string.invalid_credentials_error_msg);
                
            default:
                return null;
        }
    }
}
