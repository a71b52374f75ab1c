package com.ironsource

/**
 * Application external settings holds the app mediation types and their values.
 *
 * @property [mediationTypes] the mediation types and their values
 */
data class ApplicationExternalSettings(
    private val mediationTypes: Map<String, String> = emptyMap()
) {
    /**
     * Get the mediation types.
     *
     * @return a map of the mediation types and their values
     */
    val mediationTypesView: Map<String, String>
        get() = mediationTypes
}
