package com.melsavo.app.modelos;

/**
 * Purchasable price held by PriceManager. For credit packs the id carries the credit amount. A
 * pack is sold as a Play product; a VIP pack also carries its weekly price and discount.
 */
public class Price {

    /**
     * For a credit pack this is an amount, e.g. 100 means 100 credits, not a position in a list.
     */
    private int id;
    private String paymentMethod;
    private String productId;
    private String name;
    /**
     * Text only; nothing here parses it as a number.
     */
    private String price;
    private PayModel pago;

    public Price(int id, String paymentMethod, String productId, String name, String price, PayModel pago) {
        this.id = id;
        this.paymentMethod = paymentMethod;
        this.productId = productId;
        this.name = name;
        this.price = price;
        this.pago = pago;
    }

    public int getId() {
        return id;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }

    public PayModel getPago() {
        return pago;
    }
}
