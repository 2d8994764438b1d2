/*
 * Wraps the view model as a String callback that passes each query straight to setQuery.
 */
package com.lanveren.tv.ui.home

internal class SetQueryCallback(private val viewModel: TvViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.setQuery(query)
}
