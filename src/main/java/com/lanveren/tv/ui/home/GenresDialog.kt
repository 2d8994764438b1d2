/*
 * Shows every filter as a tile in a modal grid dialog, and highlights the one equal to active.
 * Each tile takes its icon and gradient from look, its label from filterLabel, and its channel
 * count from the counts map. Clicking a tile only passes that filter to onPick; the dialog calls
 * onClose only on a dismiss request. On TV the first tile takes focus once, and the sizes, column
 * widths and close button all depend on isTv.
 */
package com.lanveren.tv.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanveren.tv.R
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.ui.components.FocusCard
import com.lanveren.tv.ui.theme.Buno

/** Quick genre/category panel shown as a grid of tiles. Tapping a tile picks it. */
@Composable
fun GenresDialog(
    filters: List<Filter>,
    counts: Map<Filter, Int>,
    active: Filter,
    isTv: Boolean,
    onPick: (Filter) -> Unit,
    onClose: () -> Unit,
) {
    // Only the tile for filters.first() attaches this requester. An empty list never runs the item
    // lambda, so first() is never called and nothing requests focus.
    val first = remember { FocusRequester() }
    // Held at dialog level rather than in the tile, so it outlives the first tile being disposed
    // and recomposed while scrolling. It resets only when the dialog leaves composition.
    var asked by remember { mutableStateOf(false) }
    // Turning off the platform default width lets the Column's own width fraction decide the size.
    // A back press or an outside touch goes to onClose.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        // With the 980dp cap, a TV window 1280dp wide gets 0.8 × 1280 = 1024dp, clamped to 980dp.
        // The 20dp padding then leaves 940dp for the header and grid.
        Column(
            Modifier
                .fillMaxWidth(if (isTv) 0.8f else 0.94f)
                .widthIn(max = 980.dp)
                .background(Buno.night, RoundedCornerShape(26.dp))
                .border(1.dp, Buno.line, RoundedCornerShape(26.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.genres_all),
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    color = Buno.snow,
                )
                // TV has no close button, because the D-pad back key already dismisses through
                // onDismissRequest.
                if (!isTv) {
                    IconButton(onClose) { Icon(Icons.Rounded.Close, null, tint = Buno.mist) }
                }
            }

            // Adaptive fits as many columns as the minimum width allows. At 940dp on TV, four
            // columns need 4 × 210 + 3 × 12 = 876dp, which fits, while five would need 1098dp. So
            // the grid shows four columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (isTv) 210.dp else 150.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(bottom = 4.dp),
            ) {
                // Lazy grid keys must be unique, so no two filters may share the same toString.
                // Stable keys also keep each tile's state attached to its filter when the list
                // changes.
                items(filters, key = { it.toString() }) { f ->
                    val (icon, grad) = look(f)
                    // The focus requester goes first in the modifier chain, so it attaches before
                    // the size modifiers. Selection is by equality with active, so at most that
                    // one value's tiles are highlighted.
                    FocusCard(
                        onClick = { onPick(f) },
                        modifier = (if (f == filters.first()) Modifier.focusRequester(first) else Modifier)
                            .fillMaxWidth()
                            .height(if (isTv) 112.dp else 100.dp),
                        shape = RoundedCornerShape(18.dp),
                        selected = f == active,
                    ) { _ ->
                        Box(
                            Modifier
                                .fillMaxSize()
                                .background(Brush.linearGradient(grad))
                                .padding(14.dp),
                        ) {
                            Icon(icon, null,
                                tint = Color.White.copy(alpha = 0.9f),
                                modifier = Modifier.size(26.dp))
                            Column(Modifier.align(Alignment.BottomStart)) {
                                Text(
                                    filterLabel(f),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // A filter missing from counts shows a count of 0 instead of
                                // failing.
                                Text(
                                    stringResource(R.string.channels_count, counts[f] ?: 0),
                                    color = Color.White.copy(alpha = 0.8f),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                    // Only TV gets initial focus, since D-pad navigation needs a focused tile to start
                    // from. The first tile asks for it once it is composed, so its requester is
                    // attached; asked keeps it from asking again when the grid brings it back.
                    if (isTv && !asked && f == filters.first()) LaunchedEffect(Unit) { runCatching { first.requestFocus() }; asked = true }
                }
            }
        }
    }
}

/**
 * Because this when is an expression with no else branch, it must cover every Filter case. A new
 * Filter subtype will not compile until it gets a branch here. The two fixed filters get their own
 * icon and two-colour gradient, and category filters defer to categoryLook.
 */
private fun look(f: Filter): Pair<ImageVector, List<Color>> = when (f) {
    Filter.All -> Icons.Rounded.GridView to listOf(Color(0xFF8B5CF6), Color(0xFF312E81))
    Filter.Favorites -> Icons.Rounded.Star to listOf(Color(0xFFEAB308), Color(0xFF92400E))
    is Filter.Of -> categoryLook(f.category)
}
