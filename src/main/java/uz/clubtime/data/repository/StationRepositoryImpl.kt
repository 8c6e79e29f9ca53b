package uz.clubtime.data.repository

/**
 * Prefix string "sdk:" used to recognise legacy SDK identifiers.
 */
private const val LEGACY_SDK_PREFIX = "sdk:"
