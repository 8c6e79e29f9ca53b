package uz.clubtime.data.sync

/**
 * By default this client controls and may write until told otherwise.
 */
data class ControlState(
    /** Этот клиент сейчас управляет (пишет). Пока false — только читаем. */
    val isController: Boolean = true,
    /** Если управляем не мы — кто. */
    val controllerName: String? = null,
    val staleSelf: Boolean = false,
)
