/*
 * Turns a flow of counts into a flow of whether each count exceeds zero.
 */
package uz.clubtime.data.sync

class PendingMapFlow(
    private val source: kotlinx.coroutines.flow.Flow<Long>,
) : kotlinx.coroutines.flow.Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect(PendingMapCollector(collector))
    }
}
