/*
 * Runs the sync screen's view model against one signed-in device and the backend stub's single
 * club. An expense is added, shows up as the only pending outbox op, and SyncNow sends it. Then
 * two more expenses are moved by hand from the outbox into the rejected store, so they look as if
 * the server had refused them. One is retried and one is discarded, and the server's expense rows
 * are counted.
 */
package uz.clubtime.presentation.feature.sync

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.data.repository.ExpenseRepository
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.presentation.feature.settings.AccountTestRig

/** The sync screen's view model: sync now sends the queue; a change the server refused is retried or discarded. */
class SyncViewModelTest {
    private val rig = AccountTestRig()
    /**
     * loginWithGmail suspends, so the sign-in runs in runBlocking while the test object is built,
     * before the view model exists.
     */
    private val d = rig.Device().also { runBlocking { it.auth.loginWithGmail("owner") } }
    /**
     * The connectivity monitor always reports online, so only the queue and the server shape what
     * sync does. Launching a collector on the device's scope keeps state collected for the whole
     * test.
     */
    private val vm = SyncViewModel(
        d.outbox, d.rejected, d.status, object : ConnectivityMonitor { override fun observe() = kotlinx.coroutines.flow.flowOf(true) },
        d.sync, d.scope,
    ).also { vm -> d.scope.launch { vm.state.collect {} } }

    @AfterTest
    fun tearDown() = rig.close()

    private suspend fun expense(note: String) =
        ExpenseRepository(d.expenses, d.outbox).add(1_000, ExpenseCategory.entries.first(), PayMethod.CASH, note, Clock.System.now())

    @Test
    fun syncNowSendsTheQueueAndARefusedChangeIsRetriedOrDiscarded() = runBlocking<Unit> {
        expense("lamp")
        assertTrue("lamp" in rig.await(vm.state) { it.pending == 1L && it.ops.size == 1 }.ops.single().payload)
        vm.onEvent(SyncEvent.SyncNow)
        assertTrue(rig.await(vm.state) { it.allDone && it.lastSyncAt > 0 }.ops.isEmpty())

        // Two changes come back refused: one is sent again, the other dropped.
        expense("chair"); expense("table")
        // Each queued op is copied into the rejected store with its uid and status 500, then
        // deleted from the outbox. This stands in for a server refusal.
        d.outbox.all().forEach { op ->
            d.rejected.add(op.type, op.payload, op.createdAt, op.createdAt, "server_error", 500, op.uid)
            d.outbox.delete(op.id)
        }
        // The first two rejected entries are taken in list order. Which one gets retried doesn't
        // matter, because only the server's row count is checked.
        val (retry, drop) = rig.await(vm.state) { it.rejectedCount == 2 }.rejected
        vm.onEvent(SyncEvent.RetryRejected(retry.id))
        vm.onEvent(SyncEvent.DiscardRejected(drop.id))
        rig.await(vm.state) { it.rejectedCount == 0 }
        // The retried change reaches the server; the discarded one never does.
        val expenses = { rig.stub.clubs.values.single().rows("expenses").size }
        // Waits up to 10 s for 2 expense rows: the lamp from the first sync plus the retried
        // change.
        withTimeout(10_000) { while (expenses() < 2) delay(50) }
        // The extra 300 ms gives a discarded change time to arrive if it were sent anyway, so it
        // would show up here as 3 rows.
        delay(300)
        assertEquals(2, expenses())
    }
}
