package com.lanveren.tv.domain.model

data class Channel(
    val id: Int,
    val num: Int,
    val name: String,
    val category: Category,
    val logo: String,
    val hd: Boolean,
    val demo: Boolean,
    /** Now/next. */
    val nowNext: List<Programme> = emptyList(),
    val logoBg: String? = null,
    /** [from, to] of the available archive, or null. */
    val catchup: Pair<Long, Long>? = null,
) {
    fun current(now: Long): Programme? = nowNext.firstOrNull { it.isNow(now) }
    /**
     * Takes the first match in list order, so nowNext should be sorted by start. A programme
     * starting exactly at now counts as upcoming.
     */
    fun upcoming(now: Long): Programme? = nowNext.firstOrNull { it.start >= now }

    /** In the archive: starts no earlier than the archive start (60 s slack) and has ended. */
    fun inArchive(p: Programme, now: Long): Boolean =
        catchup != null && p.start >= catchup.first - 60 && p.stop <= now
}
