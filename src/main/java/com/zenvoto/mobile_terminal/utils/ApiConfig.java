/*
 * Holds server addresses read once when the class loads, plus the payment type enum.
 */
package com.zenvoto.mobile_terminal.utils;

/**
 * Server addresses. They come from the system properties api.base.url and pace.base.url, so a run can point them at
 * any server; without them the app talks to a server on this device.
 */
public final class ApiConfig {

    public static String BASE_URL = System.getProperty("api.base.url", "http://127.0.0.1:8080");

    /**
     * Defaults to the already resolved BASE_URL, so setting only api.base.url moves both
     * addresses.
     */
    public static String PACE_URL = System.getProperty("pace.base.url", BASE_URL);

    public enum PaymentType {
        OTHER_PAYMENT,
        FUEL_CARD_PAYMENT
    }

    private ApiConfig() {
    }
}
