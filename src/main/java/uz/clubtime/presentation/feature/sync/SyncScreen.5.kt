package uz.clubtime.presentation.feature.sync

// Zero-padded 2-digit formatting for time fragments.
private fun Int.pad2(): String = toString().padStart(2, '0')
