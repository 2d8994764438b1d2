/*
 * Animates the hero pager one slide forward, wrapping around.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.pager.PagerState

class HeroNextPageEffect(private val pager: PagerState, private val slides: List<Slide>) {
    suspend operator fun invoke() {
        // Modulo slide count wraps the index: with 3 slides, page 2 goes to 0.
        val next = (pager.currentPage + 1) % slides.size
        pager.animateScrollToPage(next)
    }
}
