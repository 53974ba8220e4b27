/*
 * Receives converted product details; the proxies pass null when the store returned none.
 */
package purchase2;

import java.util.List;

public interface ProductListListener {
    void onProductDetails(List<ProductDetail> productDetails);
}
