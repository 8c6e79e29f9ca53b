package uz.clubtime.data.sync

// Kutilayotgan yozuvlar soni > 0 ekanini Boolean sifatida uzatadi.
class PendingMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>,
) : kotlinx.coroutines.flow.FlowCollector<Long> {
    /**
     * Zero and negative counts both map to false; only a positive count emits true.
     */
    override suspend fun emit(value: Long) {
        collector.emit(value > 0)
    }
}
