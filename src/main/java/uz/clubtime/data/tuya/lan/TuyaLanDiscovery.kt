package uz.clubtime.data.tuya.lan

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.io.readByteArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import uz.clubtime.core.util.LanLock
import kotlin.io.use

/**
 * UDP broadcast listener on the three Tuya discovery ports. For every broadcast packet,
 * decodes the gwId + ip and calls [TuyaLanRegistry.seen]. Holds a [LanLock] while the
 * discovery job runs.
 *
 * Each port runs in an independent loop under a supervisor scope. Failures on a port are
 * caught and that port's loop rebinds after a 10s pause.
 */
class TuyaLanDiscovery(
    private val registry: TuyaLanRegistry,
    private val lock: LanLock,
    private val selector: SelectorManager = SelectorManager(Dispatchers.IO),
) {
    private var job: Job? = null

    val running: Boolean get() = job?.isActive == true

    fun ensureStarted(scope: CoroutineScope) {
        if (running) return
        job = scope.launch {
            // A failed acquire is swallowed so discovery still runs, and the finally block below
            // calls release even then.
            runCatching { lock.acquire() }
            try {
                // With supervisorScope, one port's loop failing does not cancel the other ports.
                supervisorScope {
                    PORTS.forEach { port ->
                        launch { listen(port) }
                    }
                }
            } finally {
                runCatching { lock.release() }
            }
        }
    }

    fun stop() {
        // Cancelling runs the finally block in ensureStarted, which releases the lock.
        job?.cancel()
        job = null
    }

    private suspend fun listen(port: Int) {
        while (currentCoroutineContext().isActive) {
            runCatching {
                aSocket(selector).udp().bind(InetSocketAddress("0.0.0.0", port)) {
                    reuseAddress = true
                    broadcast = true
                }.use { socket ->
                    while (currentCoroutineContext().isActive) {
                        val dgram = socket.receive()
                        val bytes = dgram.packet.readByteArray()
                        // Packets that fail to decode, or lack gwId or ip, are skipped without
                        // closing the socket.
                        val msg = TuyaLanCodec.decodeBroadcast(bytes) ?: continue
                        val gwId = msg["gwId"]?.jsonPrimitive?.contentOrNull ?: continue
                        val ip = msg["ip"]?.jsonPrimitive?.contentOrNull ?: continue
                        // Broadcasts without a version field are recorded as "3.3".
                        val ver = msg["version"]?.jsonPrimitive?.contentOrNull ?: "3.3"
                        registry.seen(deviceId = gwId, ip = ip, version = ver)
                    }
                }
            }
            // Any exit from the socket block, failure or not, waits 10s before rebinding. If the
            // job was cancelled, runCatching also swallows that, so this delay throws and ends the
            // loop.
            delay(10_000)
        }
    }

    companion object {
        val PORTS = listOf(6666, 6667, 7000)
    }
}
