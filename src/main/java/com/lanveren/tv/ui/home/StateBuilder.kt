package com.lanveren.tv.ui.home

import com.lanveren.tv.domain.model.Catalog
import com.lanveren.tv.domain.model.Filter
import com.lanveren.tv.domain.usecase.CatalogLogic

// Builds the state from the latest catalog, filter and query.
internal fun buildTvState(catalog: Catalog, filter: Filter, query: String, s: TvState): TvState =
    s.copy(
        catalog = catalog,
        filter = filter,
        query = query,
        list = CatalogLogic.filter(catalog.channels, catalog.favorites, filter, query),
        filters = CatalogLogic.filters(catalog.channels),
        current = s.current?.let { cur -> catalog.channels.find { it.id == cur.id } ?: cur },
    )
