// Stand-in for DivKit's com.yandex.div.data.Hashable (AAR only): an object with a content hash.
package com.yandex.div.data;

public interface Hashable {
    int hash();
}
