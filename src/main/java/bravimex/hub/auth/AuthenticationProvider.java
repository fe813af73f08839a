package bravimex.hub.auth;

import bravimex.hub.signal.Signal;

/**
 * In order to implement a class which can perform authentication, implement this interface.
 */
public interface AuthenticationProvider {

    /**
     * Performs the authentication action specified.
     * 
     * @param userName
     *            User name
     * @param password
     *            User password
     * @param mediaAccessKey
     *            Optional access key
     * @return true if and only if the user was successfully authenticated
     * @throws Exception
     *             Exact exception will depend on implementation.
     */
    public boolean authenticate(String userName, String password, String mediaAccessKey) throws Exception;
    
    /**
     * Gives no result and throws nothing checked. The outcome is seen through isAuthenticated and
     * the change signal.
     */
    public void logout();
    
    public boolean isAuthenticated();
    
    /**
     * Get the authentication state change signal
     * @return signal
     */
    public Signal<Boolean> getAuthenticationChangedSignal();

}
