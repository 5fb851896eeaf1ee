/*
 * Contract for a fuel products request: an isActive check, then either the products text or an
 * error text.
 */
package com.zenvoto.mobile_terminal.activities.fragments.select_station;

/**
 * The view of a fuel products request: the products arrive as the server's JSON array text.
 */
public interface iProductsCallback {
    boolean isActive();

    void setProductsList(String productsString);

    void failToGetProducts(String error);
}
