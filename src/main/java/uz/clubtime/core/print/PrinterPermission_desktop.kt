/*
 * Reports Bluetooth permission as already granted, with a request callback that does nothing.
 */
package uz.clubtime.core.print

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberBluetoothPermission(): BtPermission =
    BtPermission(granted = true, request = remember { {} })
