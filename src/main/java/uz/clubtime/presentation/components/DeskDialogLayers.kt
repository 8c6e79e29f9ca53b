package uz.clubtime.presentation.components

import kotlin.jvm.Volatile

/** Number of desk dialog layers currently open. */
object DeskDialogLayers {
    /**
     * Read and written from more than one thread.
     */
    @Volatile
    var open: Int = 0
}
