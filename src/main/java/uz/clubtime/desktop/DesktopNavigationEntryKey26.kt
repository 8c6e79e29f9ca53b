package uz.clubtime.desktop

import androidx.navigation3.runtime.defaultContentKey

// Ключ содержимого для записи навигации.
internal object DesktopNavigationEntryKey26 : Function1<Any, Any> by ({ key -> defaultContentKey(key) })
