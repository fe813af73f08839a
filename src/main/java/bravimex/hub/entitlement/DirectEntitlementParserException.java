/*
 * Checked exception that carries a parsing failure as its cause.
 */
package bravimex.hub.entitlement;

public class DirectEntitlementParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public DirectEntitlementParserException(Throwable t) {
        super(t);
    }
}
