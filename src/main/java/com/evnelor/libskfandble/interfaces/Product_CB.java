/*
 * Callback handing over one Product object, with failures reported through Fail.
 */
package com.evnelor.libskfandble.interfaces;

import com.evnelor.libskfandble.Product;

public interface Product_CB extends Fail{
    void onProduct_UI(Product p);
}
