/*
 * Pairs a name with a price, both kept as plain strings.
 */
package com.zalnorel.app

data class MetalOverlayQuoteItem(
    val name: String,
    val price: String
)
