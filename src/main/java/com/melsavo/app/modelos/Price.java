package com.melsavo.app.modelos;

/**
 * Purchasable price held by PriceManager. For credit packs the id carries the credit amount.
 */
public class Price {

    private int id;
    private String paymentMethod;

    public int getId() {
        return id;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }
}
