/*
 * Immutable value pairing a string id with two float fields, week and discount.
 */
package com.melsavo.app.modelos

data class PayModel(val id: String, val week: Float, val discount: Float)
