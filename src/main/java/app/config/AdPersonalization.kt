/*
 * Maps a user's ad mode to consent flags: both isAllowed and the under-age tag come from
 * isPersonalized alone.
 */
package app.config

/**
 * Which ads a user may get, as decided by [AgeSafetyManager]: personalised for adults, contextual
 * (and tagged as under the age of consent) for minors.
 */
enum class AdPersonalization(val isPersonalized: Boolean) {
    PERSONALIZED(true),
    CONTEXTUAL(false);

    /** Whether analytics and ad storage may be granted. */
    val isAllowed: Boolean get() = isPersonalized

    /**
     * True only for CONTEXTUAL.
     */
    fun isTagForUnderAge(): Boolean = !isPersonalized
}
