/*
 * Sends data-point writes and reads to a device over a TCP connection opened anew for each call,
 * and returns every failure, timeouts included, as a failed Result. setSwitch and setNumber wrap
 * their value as a JsonPrimitive and go through setDp. setDp and queryDps both parse the version,
 * connect, run negotiate first for HMAC versions, then encode one request with the same
 * TuyaLanSession. They then loop over readFrame until a reply matches the request. The selector is
 * the only state shared between calls; TuyaLanCodec frames the bytes, TuyaLanPayloads builds the
 * bodies, and dpsOf pulls the dps map out of decoded JSON.
 */
package uz.clubtime.data.tuya.lan

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.InetSocketAddress
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.openReadChannel
import io.ktor.network.sockets.openWriteChannel
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.readByteArray
import io.ktor.utils.io.writeFully
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import uz.clubtime.core.util.ServerClock
import uz.clubtime.core.util.secureRandomBytes

/**
 * LAN TCP команды устройству Tuya (локальный ключ): подключение к `ip:6668`,
 * при HMAC-версиях — согласование сессионного ключа, затем запрос.
 * Каждый вызов открывает и закрывает свежее соединение.
 */
class TuyaLanClient(
    private val selector: SelectorManager = SelectorManager(Dispatchers.IO),
) : LanSwitcher {

    override suspend fun setSwitch(target: LanTarget, dp: Int, on: Boolean, timeoutMs: Long): Result<Unit> =
        setDp(target, dp, JsonPrimitive(on), timeoutMs)

    override suspend fun setNumber(target: LanTarget, dp: Int, value: Int, timeoutMs: Long): Result<Unit> =
        setDp(target, dp, JsonPrimitive(value), timeoutMs)

    /**
     * The dp number and value go into the body built by TuyaLanPayloads.control, and the call
     * succeeds once a matching reply arrives.
     */
    private suspend fun setDp(
        target: LanTarget,
        dp: Int,
        value: JsonPrimitive,
        timeoutMs: Long,
    ): Result<Unit> = runCatching {
        // An unknown version fails the Result before any connection is opened.
        val version = TuyaLanVersion.parse(target.version)
            ?: error("unsupported version ${target.version}")
        // The timeout covers connecting, negotiating and every read. runCatching turns its
        // cancellation into a failed Result, so a device that never confirms ends here and does
        // not hang.
        withTimeout(timeoutMs) {
            val socket = aSocket(selector).tcp().connect(InetSocketAddress(target.ip, TCP_PORT))
            // use closes the socket on both success and error, so no connection outlives the call.
            socket.use { s ->
                val input = s.openReadChannel()
                val output = s.openWriteChannel(autoFlush = true)
                val session = TuyaLanSession(version, target.localKey.encodeToByteArray())

                // Negotiation must finish before the request is encoded, because the same session
                // object encodes it.
                if (version.usesHmac) {
                    negotiate(session, input, output)
                }

                val (cmd, payload) = TuyaLanPayloads.control(
                    version = version,
                    devId = target.deviceId,
                    dp = dp,
                    value = value,
                    tSec = ServerClock.now().epochSeconds,
                )
                output.writeFully(session.encode(cmd.toInt(), payload))

                // Читаем ответы, пока наш control не подтверждён: ответом с тем же
                // cmd или status-пушем (0x08) с новым значением dp.
                while (true) {
                    // The key is read from the session at each read, after negotiate has run;
                    // non-HMAC versions pass null.
                    val frame = readFrame(input, if (version.usesHmac) session.key else null)
                    if (!frame.ok) error("frame check failed")
                    if (frame.cmd == cmd.toInt()) {
                        // Ответ на наш control: retcode 0 → принято, иначе ошибка устройства.
                        if (frame.retcode != 0) error("device retcode ${frame.retcode}")
                        break
                    }
                    if (frame.cmd == 0x08) {
                        // status-пуш: применено, если значение dp совпадает.
                        val decoded = session.decodePayload(frame)?.let { dpsOf(it) }
                        // The comparison is by string content. With value 50, a pushed 50 gives
                        // "50" and matches; a pushed 50.0 gives "50.0", does not match, and the
                        // loop waits for another frame until the timeout.
                        val applied = decoded?.get(dp.toString())?.jsonPrimitive?.content == value.content
                        if (applied) break
                        // A push with another value, or one that cannot be decoded, does not end
                        // the wait.
                        continue
                    }
                    // Остальные фреймы пропускаем.
                }
            }
        }
    }

    /**
     * Returns the first dps map found in a reply to the query or in a status push.
     */
    override suspend fun queryDps(target: LanTarget, timeoutMs: Long): Result<Map<String, JsonElement>> =
        runCatching {
            val version = TuyaLanVersion.parse(target.version)
                ?: error("unsupported version ${target.version}")
            withTimeout(timeoutMs) {
                val socket = aSocket(selector).tcp().connect(InetSocketAddress(target.ip, TCP_PORT))
                socket.use { s ->
                    val input = s.openReadChannel()
                    val output = s.openWriteChannel(autoFlush = true)
                    val session = TuyaLanSession(version, target.localKey.encodeToByteArray())
                    if (version.usesHmac) {
                        negotiate(session, input, output)
                    }
                    val (cmd, payload) = TuyaLanPayloads.query(
                        version = version,
                        devId = target.deviceId,
                        tSec = ServerClock.now().epochSeconds,
                    )
                    output.writeFully(session.encode(cmd.toInt(), payload))
                    // Читаем до первого фрейма с нашим cmd или status-пушем (0x08),
                    // из которого извлекается dps.
                    while (true) {
                        val frame = readFrame(input, if (version.usesHmac) session.key else null)
                        if (!frame.ok) error("frame check failed")
                        // The retcode is checked only on frames of the two accepted kinds; other
                        // frames are dropped unchecked.
                        if (frame.cmd != cmd.toInt() && frame.cmd != 0x08) continue
                        if (frame.retcode != 0) error("device retcode ${frame.retcode}")
                        // A frame that cannot be decoded, or has no dps object, is skipped, so
                        // reading goes on until a usable one arrives or the timeout fires.
                        val decoded = session.decodePayload(frame) ?: continue
                        return@withTimeout dpsOf(decoded) ?: continue
                    }
                    @Suppress("UNREACHABLE_CODE") emptyMap()
                }
            }
        }

    /** Согласование сессионного ключа: start → ответ устройства (cmd 0x04) → finish. */
    private suspend fun negotiate(
        session: TuyaLanSession,
        input: ByteReadChannel,
        output: ByteWriteChannel,
    ) {
        // The 16 fresh random bytes go into the start message and are passed back to
        // negotiationFinish together with the device's reply.
        val local = secureRandomBytes(16)
        output.writeFully(session.negotiationStart(local))
        // This reply is read with the session key as it stands before finish.
        val resp = readFrame(input, session.key)
        if (!resp.ok) error("session response check failed")
        if (resp.cmd != 0x04) error("unexpected cmd ${resp.cmd} in negotiation")
        val payload = session.decodePayload(resp) ?: error("cannot decode session response")
        // A null from negotiationFinish means the device's reply did not fit the local key, and
        // the call fails.
        val finish = session.negotiationFinish(local, payload) ?: error("local key rejected by device")
        output.writeFully(finish)
    }

    /**
     * Читает один LAN-фрейм: заголовок (16 байт, 18 при префиксе 0x6699), из
     * него длина; дочитывает ровно хвост и распаковывает фрейм.
     */
    private suspend fun readFrame(input: ByteReadChannel, key: ByteArray?): LanFrame {
        // Every frame is at least 16 bytes long; readByteArray waits until all of them arrive.
        val head = input.readByteArray(16)
        // Фреймы с префиксом 0x6699 имеют 18-байтный заголовок — дочитываем ещё 2 байта.
        val headerBytes = if (TuyaLanCodec.u32(head, 0) == 0x6699u) {
            head + input.readByteArray(2)
        } else head
        val header = TuyaLanCodec.parseHeader(headerBytes) ?: error("bad frame header")
        // The header's total length includes the header bytes already read. For example, a total
        // of 60 with a 16-byte header reads 44 more bytes, which leaves the stream at the start of
        // the next frame.
        val tail = input.readByteArray(header.totalLength - headerBytes.size)
        return TuyaLanCodec.unpack(headerBytes + tail, key, header) ?: error("cannot unpack frame")
    }

    /** Извлекает `dps` из расшифрованного тела: `{"dps":{…}}` или
     *  `{"data":{"dps":{…}}}`. null, если тело не JSON-объект или dps нет. */
    private fun dpsOf(payload: ByteArray): Map<String, kotlinx.serialization.json.JsonElement>? {
        // A cheap first-byte check rejects anything that is not a JSON object before any parsing.
        if (payload.isEmpty() || payload[0] != '{'.code.toByte()) return null
        val obj = runCatching {
            Json.parseToJsonElement(payload.decodeToString()) as? JsonObject
        }.getOrNull() ?: return null
        // A top-level dps object is preferred; data.dps is tried only when it is missing.
        return obj["dps"] as? JsonObject
            ?: (obj["data"] as? JsonObject)?.get("dps") as? JsonObject
    }

    companion object {
        const val TCP_PORT = 6668
    }
}
