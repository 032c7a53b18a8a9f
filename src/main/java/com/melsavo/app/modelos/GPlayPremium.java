/*
 * Static holder of product id strings for Google Play Billing: four for subscriptions and four for
 * credit packs, read directly as constants.
 */
package com.melsavo.app.modelos;

public class GPlayPremium {

    // Google Play Billing Product IDs
    public static final String SKU_SUSCRIPCION_1M = "mbfrs_suscripcion_premium_1m";
    public static final String SKU_SUSCRIPCION_3M = "mbfrs_suscripcion_premium_3m";
    public static final String SKU_SUSCRIPCION_6M = "mbfrs_suscripcion_premium_6m";
    public static final String SKU_SUSCRIPCION_12M = "mbfrs_suscripcion_premium_12m";

    public static final String SKU_100 = "mbfrs_creditos_100";
    public static final String SKU_550 = "mbfrs_creditos_550";
    public static final String SKU_1250 = "mbfrs_creditos_1250";
    public static final String SKU_2750 = "mbfrs_creditos_2750";

    /**
     * The private constructor keeps the class from being instantiated, so its constants are only
     * read statically.
     */
    private GPlayPremium() {
    }
}
