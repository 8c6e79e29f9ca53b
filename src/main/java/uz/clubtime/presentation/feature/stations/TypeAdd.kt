/*
 * Groups a name prefix, station type, add count and rate into one value.
 */
package uz.clubtime.presentation.feature.stations

import uz.clubtime.domain.model.StationType

data class TypeAdd(val prefix: String, val type: StationType, val addCount: Int, val rate: Long)
