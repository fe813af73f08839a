/*
 * Marks failures to fetch entitlements and adds no behavior of its own, so its user-facing message
 * comes from the base mapping: INVALID_CREDENTIALS text, otherwise null.
 */
package bravimex.hub.entitlement.exceptions;

import bravimex.hub.ViewerExceptionCode;

/**
 * Error retrieving entitlements from the entitlement service
 */
public class EntitlementsRetrievalException extends EntitlementException
{
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
    
    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message)
    {
        super(errorCode, message);
    }

    /**
     * Unlike the base class, no overload here takes both a cause and the user-facing flag.
     */
    public EntitlementsRetrievalException(ViewerExceptionCode errorCode, String message, boolean isUserFacingErrorMessageSet)
    {
        super(errorCode, message, isUserFacingErrorMessageSet);
    }
}
