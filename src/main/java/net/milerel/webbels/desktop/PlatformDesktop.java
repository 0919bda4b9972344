/*
 * Desktop platform hooks report that orientation cannot be changed here, so setOrientation does
 * nothing.
 */
package net.milerel.webbels.desktop;

import net.milerel.webbels.core.Platform;

public class PlatformDesktop implements Platform {

    @Override
    public boolean supportsSetOrientation() {
        return false;
    }

    @Override
    public void setOrientation(String s) {
    }
}
