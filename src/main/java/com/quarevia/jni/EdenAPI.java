/*
 * Declares native entry points for sessions, activation locations and activations. Each call goes
 * straight to the loaded library and returns a string array.
 */
package com.quarevia.jni;

public class EdenAPI {

    static {
        // Runs when the class is first initialized. If the library cannot be found, loadLibrary
        // throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("ewpaceapi"); // Load library
    }

    public native String[] getVersion();
    public native String[] openSession();
    public native String[] closeSession();
    public native String[] getAllActivationLocations();
    public native String[] getAllActivations();
    public native String[] getLegacyActivations(int[] legacyLicenseIds);
    public native String[] findActivation(String serialNumber);
    public native String[] refreshSubscriptions(Object[] subscriptions);
    public native String[] authenticateSession(String username, String password);
    public native String[] getActivationLocations(String productGuid);
    public native String[] getActivations(String locationId);
    public native String[] activate(String locationId, String productId);
    public native String[] deactivate(String activationId);    
}
