/*
 * Sorts SQLDelight AfterVersion callbacks so that migration callbacks run from the lowest schema
 * version to the highest.
 */
package uz.clubtime.db.composeApp

import app.cash.sqldelight.db.AfterVersion

// Orders AfterVersion callbacks by ascending afterVersion.
class SchemaVersionComparator<T> : Comparator<AfterVersion> {
    override fun compare(a: AfterVersion, b: AfterVersion): Int {
        val versionA = a.afterVersion
        val versionB = b.afterVersion
        // Equal versions compare as zero.
        return versionA.compareTo(versionB)
    }
}
