/*
 * Plain data holder pairing a tariff id with its price text and day count.
 */
package com.lanveren.tv.domain.model

data class Tariff(
    val id: Int,
    val price: String,
    val days: Int,
)
