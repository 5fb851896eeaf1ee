/*
 * An immutable value object: the constructor sets the four fields once and the getters only read
 * them, so one instance can be shared between lists and adapters.
 */
package com.zenvoto.mobile_terminal.model;

/**
 * A fuel product of the filter screen: its text, its product code and its unit price.
 */
public class HFProduct {
    private final String description;
    private final String code;
    private final String unitMeasure;
    /**
     * A text, not a number; the spinner shows no price when it is null or empty.
     */
    private final String unitPrice;

    /** The last argument is not used. */
    public HFProduct(String description, String code, String unitMeasure, String unitPrice, String unused) {
        this.description = description;
        this.code = code;
        this.unitMeasure = unitMeasure;
        this.unitPrice = unitPrice;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public String getUnitMeasure() {
        return unitMeasure;
    }

    public String getUnitPrice() {
        return unitPrice;
    }
}
