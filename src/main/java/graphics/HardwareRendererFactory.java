/*
 * Static helper that constructs a new HardwareRenderer on every call.
 */
package graphics;

import android.graphics.HardwareRenderer;

public abstract class HardwareRendererFactory {
    public static HardwareRenderer createHardwareRenderer() {
        return new HardwareRenderer();
    }
}
