/*
 * Mutable boolean flag holder whose enabled value starts false until setEnabled is called.
 */
package com.fenterio.vmms.geometry.points;

public final class Toggle {
    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled;
}
