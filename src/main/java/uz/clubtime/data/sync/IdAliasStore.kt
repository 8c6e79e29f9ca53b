/*
 * Records old-to-new id replacements for products and stations and resolves an id through chained
 * replacements. Mappings only accumulate until clear, and a null or unchanged old id is ignored.
 * Resolution follows at most eight links, so in a cycle it returns whatever id it stops on.
 */
package uz.clubtime.data.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Локальный алиас старый id → новый id для товаров и станций. */
class IdAliasStore {
    /** oldId → newId. */
    private val products = MutableStateFlow<Map<String, String>>(emptyMap())
    private val stations = MutableStateFlow<Map<String, String>>(emptyMap())

    fun mapProduct(oldId: String?, newId: String) {
        if (oldId != null && oldId != newId) products.update { it + (oldId to newId) }
    }

    fun mapStation(oldId: String?, newId: String) {
        if (oldId != null && oldId != newId) stations.update { it + (oldId to newId) }
    }

    /** Актуальный id с учётом алиасов. */
    fun product(id: String): String = resolve(id, products.value)
    fun station(id: String): String = resolve(id, stations.value)
    fun productOrNull(id: String?): String? = id?.let(::product)
    fun stationOrNull(id: String?): String? = id?.let(::station)

    /** Транзитивно (A→B→C), не больше 8 шагов — защита от циклов. */
    private fun resolve(id: String, map: Map<String, String>): String {
        var cur = id
        var hops = 0
        // With A→B and B→C, A resolves to C after two lookups, and an id with no entry ends the
        // walk.
        while (hops++ < 8) {
            val next = map[cur] ?: return cur
            cur = next
        }
        return cur
    }

    fun clear() {
        products.value = emptyMap()
        stations.value = emptyMap()
    }
}
