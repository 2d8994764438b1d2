/*
 * Immutable ad settings held as four values, with data-class equality and copy.
 */
package com.lanveren.tv.domain.model

data class Ads(val interval: Int, val skip: Int, val home: Boolean, val url: String)
