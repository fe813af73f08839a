/*
 * Checked exception that carries an underlying failure as its cause.
 */
package bravimex.hub.entitlement;

public class EntitlementParserException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntitlementParserException(Throwable throwable) {
        super(throwable);
    }
}
