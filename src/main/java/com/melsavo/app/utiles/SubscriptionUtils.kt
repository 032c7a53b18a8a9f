/*
 * Helpers for building Play Billing product queries and reading their results.
 */
package com.melsavo.app.utiles

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Each id becomes one query product, and every product gets the same type.
 */
fun toProductList(products: List<String>, productType: String): List<QueryProductDetailsParams.Product> =
    products.map {
        QueryProductDetailsParams.Product.newBuilder()
            .setProductId(it)
            .setProductType(productType)
            .build()
    }

/**
 * Takes only the first subscription offer's token; null when the details have no offer list or it
 * is empty.
 */
fun getOfferToken(productDetails: ProductDetails): String? =
    productDetails.subscriptionOfferDetails?.getOrNull(0)?.offerToken
