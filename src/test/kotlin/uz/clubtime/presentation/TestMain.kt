package uz.clubtime.presentation

import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.test.setMain

/**
 * One Main dispatcher for the whole test run, set once and never reset: view models that one test
 * leaves running keep their thread while the next test starts.
 */
@OptIn(DelicateCoroutinesApi::class, ExperimentalCoroutinesApi::class)
object TestMain {
    init {
        Dispatchers.setMain(newSingleThreadContext("test-main"))
    }

    fun install() = Unit
}
