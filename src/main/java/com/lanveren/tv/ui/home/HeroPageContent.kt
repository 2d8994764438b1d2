/*
 * Renders the slide at the pager's page index as a HeroSlide, passing the TV flag through.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable

class HeroPageContent(private val slides: List<Slide>, private val isTv: Boolean) {
    @Composable
    operator fun PagerScope.invoke(page: Int) = HeroSlide(slides[page], isTv)
}
