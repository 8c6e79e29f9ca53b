package uz.clubtime.presentation.components

import kotlin.test.Test
import kotlin.test.assertEquals
import uz.clubtime.domain.model.SessionSegment

/** Each leg of a transferred session becomes one chain row with its name, logged seconds and charge. */
class SegmentChainRowsTest {
    @Test
    fun rowsCarryNameLoggedSecondsAndCharge() {
        // Without playedSec the logged time is endedAt - startedAt = 900; with it, 1_500 replaces
        // the 1_800 s span.
        val rows = listOf(
            SessionSegment("a", "PC-01", rateHourly = 12_000, startedAt = 1_000, endedAt = 1_900, charge = 3_000),
            SessionSegment("b", "PS-02", rateHourly = 30_000, startedAt = 1_900, endedAt = 3_700, charge = 15_000, playedSec = 1_500),
        ).chainRows()
        assertEquals(
            listOf(SegmentChainRow("PC-01", 900, 3_000), SegmentChainRow("PS-02", 1_500, 15_000)),
            rows,
        )
    }
}
