/*
 * Builds the home screen in Jetpack Compose for both TV and touch devices. HomeScreen collects the
 * view-model state and, outside demo mode, fetches the subscription. It then hands both to
 * HomeContent, which derives the recent, popular, favourite and category lists from the catalog
 * and lays them out in one LazyColumn: a paging hero, an optional ad, a subscription card and the
 * shelves. Hero pages through slides by timer, D-pad or swipe, and HeroSlide draws each page;
 * TileCard and CategoryCard are the cards inside shelves. On TV a custom bring-into-view rule is
 * provided to the whole list, so moving focus with the D-pad scrolls the content.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Science
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.TheaterComedy
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lanveren.tv.R
import com.lanveren.tv.di.ServiceLocator
import com.lanveren.tv.domain.model.Category
import com.lanveren.tv.domain.model.Channel
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.domain.model.Subscription
import com.lanveren.tv.ui.components.Badge
import com.lanveren.tv.ui.components.ChannelLogo
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.components.ProgressLine
import com.lanveren.tv.ui.theme.Buno

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.math.abs

/** Keeps the focused item at least 14% of the viewport away from either edge while scrolling. */
@OptIn(ExperimentalFoundationApi::class)
val TvBringIntoView: BringIntoViewSpec = object : BringIntoViewSpec {
    // Returns how far to scroll so the item sits inside a band inset by leading from both edges; a
    // negative result scrolls back. With containerSize 1000, leading is 140. At offset 50 with
    // size 200 the result is 50 − 140 = −90, which moves the start to 140. At offset 700 with size
    // 200 the item ends at 900, past the limit of 860, so it scrolls 40. At offset 300 it returns
    // 0. An item wider than 720 cannot fit the band, so its start is aligned to the leading inset.
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val leading = 0.14f * containerSize
        val trailingEdge = offset + size
        return if (size > containerSize - 2 * leading || offset < leading) {
            offset - leading
        } else {
            val limit = containerSize - leading
            if (trailingEdge > limit) trailingEdge - limit else 0f
        }
    }
}

/** Home screen: hero carousel, optional ad and subscription notes, and channel shelves. */
@Composable
fun HomeScreen(
    vm: TvViewModel,
    onChannels: () -> Unit,
    onProfile: () -> Unit,
    logo: Boolean = true,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so state
    // updates reach this screen only while it is visible.
    val state by vm.state.collectAsStateWithLifecycle()
    val demo = ServiceLocator.session.demo
    // produceState starts from null and restarts when demo changes, so the card logic sees an
    // unknown subscription until the request finishes. Any exception from the profile call becomes
    // null through runCatching instead of propagating.
    val subscription by produceState<Subscription?>(initialValue = null, demo) {
        // No profile request in demo mode.
        if (demo) return@produceState
        value = runCatching { ServiceLocator.profile.profile()?.subscription }.getOrNull()
    }

    // Both navigation callbacks clear the search query before setting the filter and navigating,
    // so the channel list does not open narrowed by an earlier search.
    HomeContent(
        s = state,
        sub = subscription,
        demo = demo,
        isTv = ServiceLocator.device.isTv,
        onOpen = vm::open,
        onCategory = { f -> vm.setQuery(""); vm.setFilter(f); onChannels() },
        onChannels = { vm.setQuery(""); vm.setFilter(Filter.All); onChannels() },
        onProfile = onProfile,
        logo = logo,
    )
}

/**
 * Stateless body of the home screen: everything it shows is derived from s, sub and the flags on
 * each recomposition, and user actions leave only through the callbacks. logo defaults to shown
 * only off TV, but HomeScreen always passes its own value.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeContent(
    s: TvState,
    sub: Subscription?,
    demo: Boolean,
    isTv: Boolean,
    onOpen: (Channel) -> Unit,
    onCategory: (Filter) -> Unit,
    onChannels: () -> Unit,
    onProfile: () -> Unit,
    logo: Boolean = !isTv,
) {
    val channels = s.catalog.channels
    // byId resolves the stored recent ids in their own order; an id with no matching channel is
    // dropped by mapNotNull.
    val byId = channels.associateBy { it.id }
    val recent = s.catalog.recent.mapNotNull { byId[it] }
    // Favourites keep catalog order, not the order of the favourite ids.
    val favorites = channels.filter { it.id in s.catalog.favorites }
    val hd = channels.filter { it.hd && it.current(s.now) != null }
    // Prefers HD channels with something airing at s.now and falls back to the whole catalog only
    // when none qualify, capped at 12. For example, three qualifying HD channels give a shelf of
    // three, while none gives the first twelve channels.
    val popular = (hd.ifEmpty { channels }).take(12)
    // Categories follow enum order, and a category with no channels is left out, so the
    // collections shelf never shows an empty card.
    val categories = Category.entries.mapNotNull { category ->
        val count = channels.count { it.category == category }
        if (count > 0) category to count else null
    }

    // Hero slides: the last watched channel, up to two popular ones, and a promo panel.
    val continueLabel = stringResource(R.string.continue_watching)
    val liveLabel = stringResource(R.string.live)
    val promoTitle = stringResource(R.string.hero_promo_title)
    val promoText = stringResource(R.string.hero_promo_text)
    val watchNow = stringResource(R.string.watch_now)
    // The list holds at most four slides and never fewer than one, because the promo is always
    // added last. The popular step skips the first recent channel so it is not shown twice. With
    // no recent channels and five popular ones, the result is two live slides plus the promo.
    val slides = buildList {
        recent.firstOrNull()?.let { channel ->
            val programme = channel.current(s.now)
            add(Slide(channel, continueLabel, channel.name, programme?.title, programme?.progress(s.now), watchNow))
        }
        popular.filter { it.id != recent.firstOrNull()?.id }.take(2).forEach { channel ->
            val programme = channel.current(s.now)
            add(Slide(channel, liveLabel, channel.name, programme?.title, programme?.progress(s.now), watchNow))
        }
        // A null channel marks the promo slide; HeroSlide branches on it to choose the background,
        // kicker style, title lines, icon and emblem.
        add(Slide(null, "tvservice.example", promoTitle, promoText, null, stringResource(R.string.cat_all)))
    }

    // Horizontal inset shared by every row, passed down as side or pad.
    val side = if (isTv) 32.dp else 16.dp
    // On TV, D-pad scrolling keeps focused items away from the viewport edges.
    val bringIntoViewSpec = if (isTv) TvBringIntoView else LocalBringIntoViewSpec.current
    // The provider wraps the entire LazyColumn, so the spec governs its scrolling and that of the
    // rows composed inside it. Off TV, the inherited value is passed through unchanged.
    CompositionLocalProvider(LocalBringIntoViewSpec provides bringIntoViewSpec) {
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFF151125), Buno.night, Buno.night),
                )
            ),
        contentPadding = PaddingValues(top = if (isTv) 24.dp else 12.dp, bottom = if (isTv) 96.dp else 32.dp),
        verticalArrangement = Arrangement.spacedBy(if (isTv) 26.dp else 22.dp),
    ) {
        // These two items have no keys, so the list identifies them by position.
        item { with(HomeTitleRow(side, logo, s, demo)) { invoke() } }
        item { with(HomeHeroItem(slides, isTv, side, onOpen, onChannels)) { invoke() } }

        // The ad item appears only when the catalog carries ads and their home flag is set; its
        // fixed key gives it a stable identity in the list.
        s.catalog.ads?.takeIf { it.home }?.let { ad ->
            item(key = "ad") { with(HomeAdItem(ad, isTv, side, onProfile)) { invoke() } }
        }

        // Subscription card: only when inactive or close to expiry.
        subscriptionNote(sub, s.catalog.active, demo, s.loading)?.let { days ->
            item { SubscriptionCardItem(days, side, onProfile)(this) }
        }

        // Each shelf is added only when its list is non-empty, so no empty heading is ever drawn.
        if (recent.isNotEmpty()) {
            item { RecentShelfContent(side, recent, s, isTv, onOpen)(this) }
        }
        if (popular.isNotEmpty()) {
            item { PopularShelfContent(side, onChannels, popular, s, isTv, onOpen)(this) }
        }
        if (favorites.isNotEmpty()) {
            item { FavoritesShelfItem(side, onCategory, favorites, s, isTv, onOpen)(this) }
        }
        if (categories.isNotEmpty()) {
            item { CollectionsShelfItem(side, categories, isTv, onCategory)(this) }
        }
    }
    }
}

/** Days left to show in the subscription card (0 = inactive), or null to show none. */
private fun subscriptionNote(subscription: Subscription?, active: Boolean, demo: Boolean, loading: Boolean): Int? =
    when {
        // Demo mode and a catalog that is still loading suppress the card, whatever the
        // subscription says.
        demo || loading -> null
        subscription == null && !active -> 0 // unknown AND the catalog said no — "not active"
        subscription != null -> {
            // For example, 100 000 s left gives 186 399 / 86 400 = 2 days, and exactly 432 000 s
            // gives 5.
            val days = (subscription.secondsLeft + 86_399) / 86_400 // round UP: 2.1 days is "3 days"
            // The card shows only with 1 to 432 000 seconds left, that is, up to five days. Zero
            // or negative seconds and anything longer return null, as does a null subscription
            // while the catalog reports active.
            if (subscription.secondsLeft in 1..432_000L) days.toInt() else null
        }
        else -> null
    }

/**
 * Banner placed above the shelves when the subscription is inactive or ending soon. A days value
 * of 0 selects the inactive title, and any other value is formatted into the ending text. The
 * whole card calls onProfile; the renew pill is styled text with no click of its own.
 */
@Composable
internal fun SubscriptionCard(days: Int, pad: Dp, onProfile: () -> Unit) {
    FocusCard(
        onClick = onProfile,
        modifier = Modifier
            .padding(horizontal = pad)
            .fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        containerColor = Buno.gold.copy(alpha = 0.12f),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(Icons.Rounded.WorkspacePremium, contentDescription = null, tint = Buno.gold, modifier = Modifier.size(30.dp))
            Text(
                if (days == 0) stringResource(R.string.inactive_title)
                else stringResource(R.string.sub_ending, days),
                modifier = Modifier.weight(1f),
                color = Buno.snow,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                stringResource(R.string.sub_renew),
                color = Buno.night,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Buno.gold)
                    .padding(horizontal = 14.dp, vertical = 7.dp),
            )
        }
    }
}

/** Icon and gradient colours for a category card. */
fun categoryLook(c: Category): Pair<ImageVector, List<Color>> = when (c) {
    // The when is used as an expression, so it must cover every Category entry; adding an entry
    // fails to compile until a look is added here. This entry has three colour stops and the
    // others two, and Brush.linearGradient accepts either.
    Category.ARMENIAN -> Icons.Rounded.Flag to listOf(Color(0xFFD7263D), Color(0xFF1B3A8C), Color(0xFFF2A541))
    Category.MOVIES -> Icons.Rounded.Movie to listOf(Color(0xFF7B2CBF), Color(0xFF3C096C))
    Category.SPORT -> Icons.Rounded.SportsSoccer to listOf(Color(0xFF2B9348), Color(0xFF0B3D20))
    Category.NEWS -> Icons.Rounded.Newspaper to listOf(Color(0xFF1D4ED8), Color(0xFF0B1E4F))
    Category.KIDS -> Icons.Rounded.ChildCare to listOf(Color(0xFFFF8A4C), Color(0xFFB5179E))
    Category.SCIENCE -> Icons.Rounded.Science to listOf(Color(0xFF0EA5A4), Color(0xFF0B3B48))
    Category.MUSIC -> Icons.Rounded.MusicNote to listOf(Color(0xFFFF5B6B), Color(0xFF6D28D9))
    Category.ENTERTAINMENT -> Icons.Rounded.TheaterComedy to listOf(Color(0xFFF59E0B), Color(0xFFB4235A))
    Category.OTHER -> Icons.Rounded.AutoAwesome to listOf(Color(0xFF475569), Color(0xFF1E293B))
}

/**
 * Hero carousel: a focusable card holding a HorizontalPager over the slides, with page dots below
 * it. Pages change by auto-advance, by D-pad left or right caught on the card, or by swipe off TV,
 * and a click opens the slide on the current page. The focused variable records the card's focus,
 * set from the FocusCard content lambda, and it pauses auto-advance.
 */
@Composable
internal fun Hero(slides: List<Slide>, isTv: Boolean, pad: Dp, onOpen: (Slide) -> Unit) {
    // The pageCount lambda is read lazily, so the pager follows changes in slides.size without
    // being recreated.
    val pagerState = rememberPagerState(pageCount = { slides.size })
    // The key handler is not a suspend context, so paging runs in coroutines from this scope; they
    // are cancelled when Hero leaves composition.
    val scope = rememberCoroutineScope()
    var focused by remember { mutableStateOf(false) }
    // Auto-advance every 7 s while the hero is not focused and not scrolling.
    LaunchedEffect(pagerState.currentPage, focused, pagerState.isScrollInProgress, slides.size) {
        // Any change of key restarts the effect and cancels a pending delay. Every new page
        // therefore waits a full 7 s, and gaining focus or starting a drag stops the countdown.
        // With only the promo slide, it never advances.
        if (slides.size >= 2 && !focused && !pagerState.isScrollInProgress) {
            delay(7_000)
            HeroNextPageEffect(pagerState, slides)()
        }
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        // getOrNull leaves nothing to open if currentPage lies beyond a slide list that has just
        // shrunk.
        FocusCard(
            onClick = { slides.getOrNull(pagerState.currentPage)?.let(onOpen) },
            modifier = Modifier
                .padding(horizontal = pad)
                .fillMaxWidth()
                .height(if (isTv) 240.dp else 210.dp)
                // D-pad left/right pages through the slides inside the card.
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Preview handlers see keys before the pager does. Only KeyDown is handled
                    // here; key-up events return false and pass on.
                    when (event.key) {
                        // Right is always consumed, even on the last page, so D-pad right never
                        // moves focus out of the hero; what happens at the end is up to
                        // HeroNextPageEffect.
                        Key.DirectionRight -> {
                            scope.launch {
                                HeroNextPageEffect(pagerState, slides)()
                            }
                            true
                        }
                        // Left is consumed only past the first page. On page 0 it returns false,
                        // so focus can move to whatever lies to the left.
                        Key.DirectionLeft -> if (pagerState.currentPage > 0) {
                            scope.launch { HeroPrevPageEffect(pagerState)() }; true
                        } else false // first page: let the key pass
                        else -> false
                    }
                },
            shape = RoundedCornerShape(if (isTv) 26.dp else 22.dp),
            containerColor = Buno.panel,
        ) { isFocused ->
            focused = isFocused
            // On TV, swipe is disabled, so pages change only through the keys above and the timer.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize(), userScrollEnabled = !isTv) { page ->
                with(HeroPageContent(slides, isTv)) { invoke(page) }
            }
        }
        // Page dots; the active one widens as the pager moves.
        val position = pagerState.currentPage + pagerState.currentPageOffsetFraction
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.Center) {
            // The weight is 1 for a dot at the exact position and falls to 0 one page away. With
            // position 1.3, dot 1 gets 0.7 and is 7 + 15 × 0.7 = 17.5 dp wide, dot 2 gets 0.3 and
            // is 11.5 dp, and the rest stay at 7 dp. The colour blends toward Buno.film by the
            // same weight.
            slides.indices.forEach { index ->
                val weight = (1f - abs(position - index)).coerceIn(0f, 1f)
                Box(
                    modifier = Modifier
                        .padding(horizontal = 3.dp)
                        .height(7.dp)
                        .width(7.dp + 15.dp * weight)
                        .clip(CircleShape)
                        .background(lerp(Color.White.copy(alpha = 0.22f), Buno.film, weight)),
                )
            }
        }
    }
}

/**
 * Draws one hero page: a tinted background, a dark veil, and a copy column with kicker, title,
 * optional programme line, progress bar and action pill. On the right sits the channel logo, or a
 * text emblem for the promo slide. Whether slide.channel is null decides most branches.
 */
@Composable
internal fun HeroSlide(slide: Slide, isTv: Boolean) {
    // Channel slides get a wash hued from the channel name; the promo slide a fixed one.
    val tint = slide.channel?.let { channel ->
        val hue = hueOf(channel.name)
        // The second stop shifts the hue by 50 and wraps it with % 360, so a hue of 330 gives 20.
        // The hue comes only from the name, so a given channel always gets the same wash.
        Brush.linearGradient(
            listOf(
                Color.hsl(hue, 0.55f, 0.30f),
                Color.hsl((hue + 50f) % 360f, 0.55f, 0.14f),
                Color(0xFF0C0B14),
            )
        )
    } ?: Brush.linearGradient(listOf(Color(0xFF5B2A86), Color(0xFF2A1F5E), Color(0xFF0E2340)))

    Box(modifier = Modifier.fillMaxSize().background(tint)) {
        // Legibility veil behind the copy.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    listOf(Color(0xCC07080D), Color(0x3307080D), Color.Transparent)
                )
            )
        )
        Row(
            modifier = Modifier.fillMaxSize().padding(if (isTv) 28.dp else 18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(if (isTv) 28.dp else 14.dp),
        ) {
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                // Live and continue slides both carry a channel, so the kicker is compared with
                // the live string to tell them apart. A live slide gets the dot badge, and the
                // others get an upper-cased gold label.
                if (slide.channel != null && slide.kicker == stringResource(R.string.live)) {
                    Badge(slide.kicker, Buno.live, dot = true)
                } else {
                    Text(
                        slide.kicker.uppercase(),
                        color = Buno.gold,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                // maxLines lets the promo title wrap to two lines, while channel names stay on
                // one.
                Text(
                    slide.title,
                    color = Color.White,
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = if (isTv) 30.sp else 24.sp,
                    lineHeight = if (isTv) 38.sp else 28.sp,
                    maxLines = if (slide.channel != null) 1 else 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The spacer sits inside let, so no gap remains when sub is null.
                slide.sub?.let { sub ->
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(sub, color = Buno.mist, style = if (isTv) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // progress is null for the promo and for channels with nothing airing, so the bar
                // and its spacer are skipped.
                slide.progress?.let { progress ->
                    Spacer(modifier = Modifier.height(10.dp))
                    ProgressLine(progress, Modifier.width(if (isTv) 320.dp else 180.dp))
                }
                Spacer(modifier = Modifier.height(if (isTv) 18.dp else 12.dp))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // A channel slide shows a play icon and the promo a live-TV icon, beside the
                    // slide's action label.
                    Icon(
                        if (slide.channel != null) Icons.Rounded.PlayArrow else Icons.Rounded.LiveTv,
                        contentDescription = null,
                        tint = Buno.night,
                        modifier = Modifier.size(20.dp),
                    )
                    Text(slide.action, color = Buno.night, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
            // Channel slides show the logo at 16:9; the promo gets a fixed-width box with the
            // emblem in its place.
            slide.channel?.let { channel ->
                ChannelLogo(
                    name = channel.name,
                    logo = channel.logo,
                    modifier = Modifier.width(if (isTv) 280.dp else 120.dp).aspectRatio(16f / 9f),
                    initialsSize = if (isTv) 44 else 26,
                    bg = channel.logoBg,
                )
            } ?: Box(Modifier.width(if (isTv) 260.dp else 96.dp), contentAlignment = Alignment.Center) {
                // Promo slide: a typographic emblem instead of a logo.
                Text(
                    "250+",
                    color = Color.White.copy(alpha = 0.9f),
                    fontWeight = FontWeight.Black,
                    fontSize = if (isTv) 72.sp else 34.sp,
                )
            }
        }
    }
}

/**
 * Titled horizontal row: a heading with an optional link, then a LazyRow. The caller's content
 * lambda is handed straight to the LazyRow, so items are added with LazyListScope calls and
 * composed lazily. The link needs both action and onAction.
 */
@Composable
internal fun Shelf(
    title: String,
    pad: Dp,
    action: String? = null,
    onAction: (() -> Unit)? = null,
    content: LazyListScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = pad),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                color = Buno.snow,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
            // The "see all" link is shown only off TV.
            if (action != null && onAction != null && !ServiceLocator.device.isTv) {
                Text(
                    action,
                    color = Buno.film,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(onClick = onAction)
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
        Spacer(modifier = Modifier.height(10.dp))
        LazyRow(
            contentPadding = PaddingValues(horizontal = pad),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * Channel tile showing the logo with badges, then the name and the current programme. now comes
 * from the caller, so every tile measures progress against the same instant. On TV the width is
 * 240 dp whatever compact says; compact narrows the tile only off TV, and it always drops the live
 * badge.
 */
@Composable
internal fun TileCard(channel: Channel, now: Long, isTv: Boolean, compact: Boolean = false, onClick: () -> Unit) {
    val current = channel.current(now)
    FocusCard(
        onClick = onClick,
        modifier = Modifier.width(if (isTv) 240.dp else if (compact) 168.dp else 200.dp),
        shape = RoundedCornerShape(18.dp),
    ) {
        Column {
            Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).padding(8.dp)) {
                ChannelLogo(channel.name, channel.logo, Modifier.fillMaxSize(), initialsSize = if (isTv) 30 else 24, bg = channel.logoBg)
                Row(Modifier.align(Alignment.TopStart).padding(6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (!compact) Badge(stringResource(R.string.live), Buno.live, dot = true)
                    if (channel.hd) Badge("HD", Color.Black.copy(alpha = 0.55f))
                }
            }
            Column(modifier = Modifier.padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                Text(
                    channel.name,
                    color = Buno.snow,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // With no programme at now, the tile shows the no-EPG text and no progress bar.
                if (current != null) {
                    Text(current.title, color = Buno.haze, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(modifier = Modifier.height(6.dp))
                    ProgressLine(current.progress(now))
                } else {
                    Text(stringResource(R.string.no_epg), color = Buno.haze, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Category card: its gradient and icon come from categoryLook, its label from the resource that
 * categoryRes returns, and count is formatted into the channels-count string. The icon at the top
 * start and the text aligned to the bottom start share one padded Box.
 */
@Composable
internal fun CategoryCard(category: Category, count: Int, isTv: Boolean, onClick: () -> Unit) {
    val (icon, tint) = categoryLook(category)
    FocusCard(
        onClick = onClick,
        modifier = Modifier.width(if (isTv) 220.dp else 160.dp).height(if (isTv) 124.dp else 100.dp),
        shape = RoundedCornerShape(18.dp),
    ) {
        Box(
            modifier = Modifier.fillMaxSize().background(Brush.linearGradient(tint)).padding(14.dp),
        ) {
            Icon(
                icon,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.9f),
                modifier = Modifier.size(if (isTv) 30.dp else 26.dp),
            )
            Column(Modifier.align(Alignment.BottomStart)) {
                Text(
                    stringResource(categoryRes(category)),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    stringResource(R.string.channels_count, count),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** A stable, decorative hue derived from a name. */
private fun hueOf(name: String): Float = (abs(name.hashCode()) % 360).toFloat()
