/*
 * Mutable sign-in result, where -1 and null mean that no value arrived.
 */
package bravimex.hub.entitlement;

public class DirectEntitlementResponse {
    public int httpResponseCode = -1;
    public String token = null;
    public String errorCode = null;
}
