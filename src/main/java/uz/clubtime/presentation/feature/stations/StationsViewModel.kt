package uz.clubtime.presentation.feature.stations

import uz.clubtime.core.util.resolveStationCategory
import uz.clubtime.core.util.stationNumber
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationTypeDef
import uz.clubtime.presentation.components.SurfaceTier
import uz.clubtime.presentation.components.surfaceTierOf

private const val RESERVATION_MAP_TICK_MS = 30_000L

/** Tier поверхности станции по дизайну её категории. */
fun tierFor(station: Station, types: List<StationTypeDef>): SurfaceTier? {
    // Blank ids are skipped so that a station with a blank categoryId never matches a type with a
    // blank id; the name match is the fallback.
    val def = types.firstOrNull { it.id.isNotBlank() && it.id == station.categoryId }
        ?: types.firstOrNull { it.name == station.category }
    return surfaceTierOf(def?.designId)
}

/** Дизайн станции: сначала по дизайну её категории,
    иначе фолбэк на первый дизайн типа категории (или самой станции). */
fun designFor(
    station: Station,
    types: List<StationTypeDef>,
    designs: List<StationDesign>,
): StationDesign? {
    val def = types.firstOrNull { it.id.isNotBlank() && it.id == station.categoryId }
        ?: types.firstOrNull { it.name == station.category }
    // When no type matches, def is null, so a design with a null id may match before the fallback
    // by the station's own type.
    return designs.firstOrNull { it.id == def?.designId }
        ?: designs.firstOrNull { it.type == (def?.type ?: station.type) }
}

/** Дизайн группы: явно по designId, иначе первый дизайн её типа. */
fun designForGroup(
    group: StationGroup,
    designs: List<StationDesign>,
): StationDesign? =
    designs.firstOrNull { it.id == group.designId }
        ?: designs.firstOrNull { it.type == group.type }

/**
 * Группировка по категории: ключ — имя категории из [types] по categoryId,
 * иначе вычисленная категория станции. Сначала идут группы в порядке [types],
 * затем остальные непустые категории, отсортированные по префиксу.
 */
fun groupStations(
    stations: List<Station>,
    types: List<StationTypeDef> = emptyList(),
): List<StationGroup> {
    val num = ::stationNumber
    // Stations sort by the number taken from the name, then by name, then by id, so equal numbers
    // keep a stable order.
    val numeric = compareBy<Station>({ num(it.name) }, { it.name }, { it.id })
    val byId = types.filter { it.id.isNotBlank() }.associateBy { it.id }
    val byCategory = stations
        .groupBy { s ->
            byId[s.categoryId]?.name
                ?: resolveStationCategory(
                    s.name, s.type, s.category, types,
                )
        }
        .mapValues { (_, list) -> list.sortedWith(numeric) }
    // A type with no stations still gets a group, taking its type and hourly rate from the
    // definition.
    val fromTypes = types.map { t ->
        val list = byCategory[t.name] ?: emptyList()
        StationGroup(
            t.name,
            list.firstOrNull()?.type ?: t.type,
            list.firstOrNull()?.rateHourly ?: t.rateHourly,
            list,
            t.designId,
        )
    }
    val known = types.mapTo(HashSet()) { it.name }
    // Stations whose category resolves to a blank name are dropped here, and they appear in no
    // group at all.
    val orphanGroups = byCategory
        .filterKeys { it.isNotBlank() && it !in known }
        .map { (cat, list) ->
            StationGroup(
                cat,
                list.first().type,
                list.first().rateHourly,
                list,
            )
        }
        .sortedBy { it.prefix }
    // Groups named in types come first, in types order, even when empty; unlisted categories
    // follow, sorted by prefix.
    return fromTypes + orphanGroups
}
