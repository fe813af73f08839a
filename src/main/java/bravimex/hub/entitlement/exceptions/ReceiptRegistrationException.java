/*
 * Signals a failed purchase-receipt registration and widens the base error-code mapping. Two
 * receipt codes get their own localized messages, and every other code defers to
 * EntitlementException, so INVALID_CREDENTIALS still resolves and other codes give null.
 */
package bravimex.hub.entitlement.exceptions;

import bravimex.hub.MainApplication;
import bravimex.hub.R;
import bravimex.hub.ViewerExceptionCode;

/**
 * Error registering a purchase receipt
 */
public class ReceiptRegistrationException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }
    
    public ReceiptRegistrationException(ViewerExceptionCode errorCode, String message, boolean isUserFacingErrorMessageSet)
    {
        super(errorCode, message, isUserFacingErrorMessageSet);
    }
    
    @Override
    public String getUserFacingErrorMessage()
    {
        String userFacingMessage = null;
        
        // Each case assigns and breaks so that a single return exits the method. For example,
        // INVALID_PURCHASE yields the customer-account text rather than the base class result.
        switch (this.getErrorCode())
        {
            case INVALID_PURCHASE:
                userFacingMessage = MainApplication.getResourceString(R.string.customer_account_error_msg);
                break;
                
            case PUBLICATION_CONFIGURATION:
                userFacingMessage = MainApplication.getResourceString(R.string.publication_config_error_msg);
                break;
                
            default:
                // Delegating keeps the parent's INVALID_CREDENTIALS mapping; codes the parent does
                // not map come back as null.
                userFacingMessage = super.getUserFacingErrorMessage();
                break;
        }
        
        return userFacingMessage;
    }
}
