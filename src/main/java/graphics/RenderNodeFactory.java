/*
 * Static helper that constructs a new RenderNode with the given name.
 */
package graphics;

import android.graphics.RenderNode;

public abstract class RenderNodeFactory {
    public static RenderNode createRenderNode(String name) {
        return new RenderNode(name);
    }
}
