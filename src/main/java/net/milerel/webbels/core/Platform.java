package net.milerel.webbels.core;

/**
 * Callers check supportsSetOrientation() before calling setOrientation().
 */
public interface Platform {
    boolean supportsSetOrientation();

    /**
     * Set orientation for mobile devices.
     *
     * @param name Valid values: portrait landscape none
     */
    void setOrientation(String name);
}
