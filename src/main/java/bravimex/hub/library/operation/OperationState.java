package bravimex.hub.library.operation;

/**
 * 
 *  Used to identify the state of an operation
 *
 */
public enum OperationState
{
    /**
     * Initialized - operation is ready but has not run nor queued
     */
    INITIALIZED,
    
    /**
     * Paused - operation is paused prior to beginning its run
     */
    PAUSED,
    
    /**
     * Active - operation is currently running
     */
    ACTIVE, 
    
    /**
     * Completed - operation has reached a successful conclusion
     */
    COMPLETED, 
    
    /**
     * Failed - operation has completed due to an error
     */
    FAILED,
    
    /**
     * Cancelled - operation has been cancelled externally by a library user
     */
    CANCELLED,
    
    /**
     * Suspended - operation has been suspended by a system event such as an application kill.
     */
    SUSPENDED
}
