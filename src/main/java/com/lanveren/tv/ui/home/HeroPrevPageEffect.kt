/*
 * Animates the hero pager back one page; unlike the forward effect, it does not wrap.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.pager.PagerState

class HeroPrevPageEffect(private val pager: PagerState) {
    suspend operator fun invoke() {
        pager.animateScrollToPage(pager.currentPage - 1)
    }
}
