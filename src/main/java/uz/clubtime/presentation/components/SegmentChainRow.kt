package uz.clubtime.presentation.components

/**
 * One link of a [SegmentChain]: the station's name, its logged seconds and its charge;
 * [current] marks the segment that is still running.
 */
data class SegmentChainRow(
    val name: String,
    val seconds: Long,
    val charge: Long,
    val current: Boolean = false,
)
