/*
 * Says whether purchases proceed, need parental consent, or are refused; only the two DISABLED
 * values count as blocked.
 */
package app.config

/** What [AgeSafetyManager] allows a user to buy. */
enum class AccessStatus {
    ENABLED,
    DISABLED,
    DISABLED_PENDING_APPROVAL,
    PARENTAL_CONSENT_REQUIRED;

    /** Purchases are refused outright; a parental gate can't open them. */
    fun isBlocked(): Boolean = this == DISABLED || this == DISABLED_PENDING_APPROVAL
}
