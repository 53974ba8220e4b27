/*
 * Ignores the given player factory and always returns DivPlayerPreloader.STUB.
 */
package app.player;

import com.yandex.div.core.player.DivPlayerFactory;
import com.yandex.div.core.player.DivPlayerPreloader;

public abstract class PlayerPreloaders {

    public static DivPlayerPreloader createPreloader(DivPlayerFactory playerFactory) {
        return DivPlayerPreloader.STUB;
    }
}
