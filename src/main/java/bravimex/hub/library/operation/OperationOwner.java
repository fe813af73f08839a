package bravimex.hub.library.operation;

/**
 * Represents the owner of an Operation such as a Folio or Section that track that operation
 */
public interface OperationOwner {
    /**
     * Owners such as folios track an operation between these two calls.
     */
    void registerOperation(Operation<?> op);
    
    void operationComplete(Operation<?> op);
}
