package uz.clubtime.core.push

import kotlinx.datetime.Clock
import uz.clubtime.data.local.NotificationLocalDataSource
import uz.clubtime.domain.model.AppNotification
import uz.clubtime.domain.model.NotificationKind
import uz.clubtime.domain.model.NotificationSource

/**
 * Persist a server-delivered push into the local notification log.
 */
suspend fun recordServerNotification(
    log: NotificationLocalDataSource,
    title: String,
    body: String,
    stationId: String?,
) {
    // best-effort – a DB hiccup shouldn't drop an already-displayed banner
    runCatching {
        // The id is built from the current millisecond, so two server pushes recorded in the same
        // millisecond get the same id. runCatching also swallows any failure here, so a failed
        // write leaves no trace.
        log.record(
            AppNotification(
                id = "n_${Clock.System.now().toEpochMilliseconds()}_srv",
                ts = Clock.System.now(),
                source = NotificationSource.SERVER,
                kind = NotificationKind.INFO,
                title = title,
                body = body,
                stationId = stationId,
                false,
            ),
        )
    }
}
