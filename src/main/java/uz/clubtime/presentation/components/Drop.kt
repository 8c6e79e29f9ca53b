package uz.clubtime.presentation.components

/** A ripple drop: position, spawn time, and maximum radius in dp. */
internal class Drop(val x: Float, val y: Float, val born: Long, val maxRadiusDp: Float)
