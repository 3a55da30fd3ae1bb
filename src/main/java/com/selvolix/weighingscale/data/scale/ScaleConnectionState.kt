package com.selvolix.weighingscale.data.scale

/**
 * Connection state of the scale
 */
enum class ScaleConnectionState {
    /**
     * Reordering these entries changes their ordinals and compareTo results.
     */
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
