package uz.clubtime.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.pinHashOf

/** Har bir alohida PIN uchun hash — sklad PIN bilan ma'lumot PIN bir xil PIN qo'yilganda ham chalkashmasin. */
fun stockPinHashOf(pin: String): String = pinHashOf(PinKind.STOCK, pin)

fun pinRowTitleOf(kind: PinKind, s: Strings): String = when (kind) {
    PinKind.STOCK -> s.stockPinRow
    PinKind.APP -> s.appPinRow
}

private fun lockTitleOf(kind: PinKind, s: Strings): String = when (kind) {
    PinKind.STOCK -> s.stockPinTitle
    PinKind.APP -> s.appPinTitle
}

private fun lockBodyOf(kind: PinKind, s: Strings): String = when (kind) {
    PinKind.STOCK -> s.stockPinEnter
    PinKind.APP -> s.appPinEnter
}

/** Sklad PIN bilan [PinGate]ga yo'naltiramiz. */
@Composable
fun StockPinGate(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    PinGate(PinKind.STOCK, title, onBack, content)
}

@Composable
fun PinGate(
    kind: PinKind,
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    val prefs = koinInject<AppPreferences>()
    // demoPin bo'lsa, saqlangan PIN o'rniga uning hashi tekshiriladi.
    val demoPin = kind.demoPin
    val storedHash = if (demoPin != null) {
        pinHashOf(kind, demoPin) ?: kind.storedHash(prefs)
    } else {
        kind.storedHash(prefs)
    }
    // Both flags are remembered without a key, so they are read only on first composition. A later
    // change to kind or to the stored hash does not re-lock the gate.
    val unlocked = remember { mutableStateOf(kind.unlocked) }
    // Hash bo'sh bo'lsa, PIN qo'yilmagan deb hisoblanadi.
    val pinSet = remember { mutableStateOf(storedHash.isNotBlank()) }
    // With no PIN set, or once unlocked, the content is shown bare, without the header. The early
    // return keeps the lock screen from also drawing.
    if (!pinSet.value || unlocked.value) {
        content()
        return
    }
    // Modal emas — to'liq ekran, sarlavha va PIN paneli bilan.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FullScreenHeader(title, onBack)
        PinUnlockPanel(
            kind = kind,
            storedHash = storedHash,
            onUnlocked = { unlocked.value = true },
            onCleared = { pinSet.value = false },
        )
    }
}
