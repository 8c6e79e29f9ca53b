package uz.clubtime.presentation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain

/**
 * One Main dispatcher for the whole test run, set once and never reset: the Swing event thread, as
 * in the program. A Compose test's composition runs there too, so view-model and lifecycle work
 * shares its thread; view models that one test leaves running keep it while the next test starts.
 */
@OptIn(ExperimentalCoroutinesApi::class)
object TestMain {
    init {
        Dispatchers.setMain(Dispatchers.Swing)
    }

    /**
     * Calling this only forces the object's init to run once; further calls do nothing, so every
     * rig can call it.
     */
    fun install() = Unit
}
