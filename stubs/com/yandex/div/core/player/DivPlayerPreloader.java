// Stand-in for DivKit's com.yandex.div.core.player.DivPlayerPreloader (DivKit is an AAR, not on Maven Central): the type and its STUB, a preloader that preloads nothing.
package com.yandex.div.core.player;

public interface DivPlayerPreloader {

    DivPlayerPreloader STUB = new DivPlayerPreloader() {
    };
}
