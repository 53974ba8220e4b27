// Stand-in for DivKit's com.yandex.div.core.player.DivPlayerFactory (DivKit is an AAR, not on Maven Central): the type only; no member is called.
package com.yandex.div.core.player;

public interface DivPlayerFactory {
}
