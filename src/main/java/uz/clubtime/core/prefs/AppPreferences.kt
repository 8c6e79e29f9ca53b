/*
 * Typed access to persisted settings through property delegates. Each delegate stores its value
 * under the Kotlin property name, so renaming a property loses the value saved under the old name.
 * Strings, numbers and booleans map to `Settings` calls directly. Richer values go through JSON
 * that ignores unknown fields and falls back to the given default when parsing fails. Several
 * properties carry `@JvmName` so that explicit getter and setter functions with the usual JVM
 * names can exist beside them without a signature clash.
 */
package uz.clubtime.core.prefs

import com.russhwolf.settings.Settings
import java.net.InetAddress
import java.util.Locale
import java.util.TimeZone
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import uz.clubtime.core.i18n.AppLanguage
import uz.clubtime.core.print.PrinterLanguage
import uz.clubtime.core.print.ReceiptTemplate
import uz.clubtime.core.theme.ThemeMode
import uz.clubtime.core.util.MoneyFormat
import uz.clubtime.core.util.PinKind
import uz.clubtime.core.util.newId
import uz.clubtime.core.util.pinHashOf
import uz.clubtime.data.tuya.CountdownSpec
import uz.clubtime.data.tuya.TuyaDevice
import uz.clubtime.data.tuya.lan.LanInfo
import uz.clubtime.domain.model.TuyaLinkStatus

/** Typed facade over the persisted settings; each member lives under its own key (the property name). */
class AppPreferences(private val settings: Settings) {

    // --- Auth / session ---
    var token: String? by nullableString()
    /**
     * A nullable string; assigning null removes the key, so it reads back as null and not as an
     * empty string.
     */
    var refreshToken: String? by nullableString()

    /** Generated once, then kept. */
    val deviceId: String
        get() = settings.getStringOrNull(KEY_DEVICE_ID) ?: newId().also { settings.putString(KEY_DEVICE_ID, it) }
    /** The computer's host name, looked up once. */
    val deviceName: String by lazy {
        // Falls back to the "os.name" system property when the host lookup throws or yields a
        // blank name; if that property is absent too, the result is empty.
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: System.getProperty("os.name").orEmpty()
    }

    /**
     * A stored code that `fromCode` rejects is treated like no code at all. The detected language
     * is not written back, so it is recomputed on every read until something assigns a language.
     */
    var language: AppLanguage
        get() = settings.getStringOrNull("language")?.let { AppLanguage.fromCode(it) }
            ?: AppLanguage.detect(Locale.getDefault().toLanguageTag(), TimeZone.getDefault().id)
        set(value) = settings.putString("language", value.code)
    /**
     * Stored as the enum name, so an unknown or renamed name reads as `DARK`.
     */
    var theme: ThemeMode
        get() = settings.getStringOrNull("theme")?.let { v -> ThemeMode.entries.firstOrNull { it.name == v } } ?: ThemeMode.DARK
        set(value) = settings.putString("theme", value.name)

    // --- Profile ---
    @get:JvmName("userNameValue") @set:JvmName("userNameValue")
    var userName: String? by nullableString()
    /**
     * Has no storage of its own; it reads and writes the "userName" key of `userName`.
     */
    var username: String?
        get() = userName
        set(value) { userName = value }
    /**
     * The property getter would also compile to `getUserName()`, which is why it is renamed to
     * `userNameValue` on the JVM.
     */
    fun getUserName(): String? = userName
    fun setUserName(value: String) { userName = value }
    var clubName: String? by nullableString()
    var clubOwnerName: String? by nullableString()
    /**
     * Missing keys read as 0.
     */
    var moneyDecimals: Int by int(0)
    /**
     * Runs in declaration order, so the delegates of properties declared above exist when `attach`
     * receives this instance, while those declared below are not yet set.
     */
    init { MoneyFormat.attach(this) }
    @get:JvmName("telegramHandleValue") @set:JvmName("telegramHandleValue")
    var telegramHandle: String? by nullableString()
    /**
     * Explicit getter functions like this one depend on the `...Value` JVM names of their
     * properties to avoid clashing signatures.
     */
    fun getTelegramHandle(): String? = telegramHandle
    @get:JvmName("gmailValue") @set:JvmName("gmailValue")
    var gmail: String? by nullableString()
    fun getGmail(): String? = gmail
    var appleConnected: Boolean by boolean(false)
    @get:JvmName("appleEmailValue") @set:JvmName("appleEmailValue")
    var appleEmail: String? by nullableString()
    fun getAppleEmail(): String? = appleEmail
    var avatarPath: String? by nullableString()
    var avatarSyncedAt: Long by long(0L)

    // --- Role ---
    @get:JvmName("isControllerValue") @set:JvmName("isControllerValue")
    var isController: Boolean by boolean(false)
    /**
     * A Boolean property named `isController` would compile to this same JVM method, so the getter
     * is renamed to `isControllerValue`.
     */
    fun isController(): Boolean = isController

    // --- PINs / lock ---
    var stockPinHash: String by string("")
    /**
     * An empty string means no PIN is set, as `setShiftStockPin` writes for a blank PIN.
     */
    var appPinHash: String by string("")
    var stockPinSynced: Boolean by boolean(false)
    var appPinSynced: Boolean by boolean(false)
    var pinFails: Int by int(0)
    var pinLockedUntilMs: Long by long(0L)
    var autoLockMinutes: Int by int(0)
    var lastActiveMs: Long by long(0L)

    /** Stores the shift stock PIN the server accepted; blank clears it. */
    fun setShiftStockPin(pin: String) {
        // Only the hash from `pinHashOf` under the stock kind is kept, never the raw PIN.
        stockPinHash = if (pin.isBlank()) "" else pinHashOf(PinKind.STOCK, pin)
        // Marked as synced even when the PIN was cleared.
        stockPinSynced = true
    }

    // --- Notifications ---
    var notificationsEnabled: Boolean by boolean(true)
    var ownerTelegram: Boolean by boolean(true)
    var notifSessionOpen: Boolean by boolean(true)
    var notifSessionClose: Boolean by boolean(true)
    var notifShiftOpen: Boolean by boolean(true)
    var notifShiftClose: Boolean by boolean(true)
    var notifKirim: Boolean by boolean(true)
    var notifEdit: Boolean by boolean(true)
    var notifSale: Boolean by boolean(true)

    // --- Subscription ---
    var proPlan: Boolean by boolean(false)
    var subPlanCode: String? by nullableString()
    var subPlanName: String? by nullableString()
    var subMaxStations: Int by int(0)
    var subExpiresAt: Long by long(0L)
    var subIsTrial: Boolean by boolean(false)
    var subPeriod: String? by nullableString()
    var subSource: String? by nullableString()
    var subWarnedKey: String? by nullableString()

    // --- Reminders / auto-off ---
    var longWarnedKeys: Set<String> by json(SetSerializer(String.serializer()), emptySet())
    /**
     * The whole set is decoded on each read and rewritten on each assignment. Changing a returned
     * set without assigning it back does not persist.
     */
    var autoOffKeys: Set<String> by json(SetSerializer(String.serializer()), emptySet())
    var autoOffAtLimit: Boolean by boolean(false)

    // --- Reservations ---
    var reservationMaxDays: Int by int(14)
    var reservationGraceMin: Int by int(20)
    var reservationsListView: Boolean by boolean(false)

    // --- Receipt printer ---
    var printerName: String? by nullableString()
    var printerAddress: String? by nullableString()
    /**
     * Stored as the enum name; an unknown name falls back to `ESC_POS`.
     */
    var printerLanguage: PrinterLanguage
        get() = settings.getStringOrNull("printerLanguage")?.let { v -> PrinterLanguage.entries.firstOrNull { it.name == v } } ?: PrinterLanguage.ESC_POS
        set(value) = settings.putString("printerLanguage", value.name)
    /**
     * JSON from older templates that lacks fields gets the data class defaults for them.
     * Unparsable JSON yields a default `ReceiptTemplate()` as a whole.
     */
    var receiptTemplate: ReceiptTemplate by json(ReceiptTemplate.serializer(), ReceiptTemplate())

    // --- Trusted clock ---
    var serverTimeOffsetMs: Long by long(0L)
    /**
     * These keys are read and kept by the clock attached in the app module.
     */
    var serverTimeFloorMs: Long by long(0L)
    var serverLastContactMs: Long by long(0L)
    var localTimeHighMs: Long by long(0L)

    // --- Review prompt ---
    var reviewAskedAt: Long by long(0L)
    var reviewClockStart: Long by long(0L)

    // --- Misc ---
    /** 0 unknown, 1 new user, 2 existing user. */
    var onboardingState: Int by int(0)
    var lastSyncAt: Long by long(0L)
    var backdateMaxMinutes: Int by int(60)
    /** Epoch seconds, 0 = no open shift. */
    var workShiftStartedAt: Long by long(0L)
    var updateSkippedCode: Int by int(0)
    var supportEmail: String? by nullableString()
    var supportTelegram: String? by nullableString()
    /**
     * Uses a fixed key constant instead of a delegate; setting null removes the key.
     */
    fun getOrphanPushToken(): String? = settings.getStringOrNull(KEY_ORPHAN_PUSH)
    fun setOrphanPushToken(value: String?) = putOrRemove(KEY_ORPHAN_PUSH, value)

    // --- Tuya ---
    @get:JvmName("tuyaAccessIdValue") @set:JvmName("tuyaAccessIdValue")
    var tuyaAccessId: String? by nullableString()
    /**
     * Paired setters beside the `...Value` JVM names avoid the clash the generated setter would
     * cause.
     */
    fun setTuyaAccessId(value: String?) { tuyaAccessId = value }
    @get:JvmName("tuyaSecretValue") @set:JvmName("tuyaSecretValue")
    var tuyaSecret: String? by nullableString()
    fun setTuyaSecret(value: String?) { tuyaSecret = value }
    @get:JvmName("tuyaRegionValue") @set:JvmName("tuyaRegionValue")
    var tuyaRegion: String? by nullableString()
    fun setTuyaRegion(value: String?) { tuyaRegion = value }
    @get:JvmName("tuyaSwitchCodesValue") @set:JvmName("tuyaSwitchCodesValue")
    var tuyaSwitchCodes: Map<String, String> by json(STRING_MAP, emptyMap())
    fun setTuyaSwitchCodes(value: Map<String, String>) { tuyaSwitchCodes = value }
    /**
     * Saved as a map of id to encoded string. On read, entries whose string `CountdownSpec.decode`
     * returns null for are dropped, so one bad entry does not void the whole map.
     */
    @get:JvmName("tuyaCountdownSpecsValue") @set:JvmName("tuyaCountdownSpecsValue")
    var tuyaCountdownSpecs: Map<String, CountdownSpec>
        get() = readJson("tuyaCountdownSpecs", STRING_MAP, emptyMap())
            .mapNotNull { (id, s) -> CountdownSpec.decode(s)?.let { id to it } }.toMap()
        set(value) = writeJson("tuyaCountdownSpecs", STRING_MAP, value.mapValues { it.value.encode() })
    fun setTuyaCountdownSpecs(value: Map<String, CountdownSpec>) { tuyaCountdownSpecs = value }
    /**
     * Nullable serializer; assigning null removes the key through `writeJson`.
     */
    @get:JvmName("tuyaLinkValue") @set:JvmName("tuyaLinkValue")
    var tuyaLink: TuyaLinkStatus? by json(TuyaLinkStatus.serializer().nullable, null)
    fun setTuyaLink(value: TuyaLinkStatus?) { tuyaLink = value }
    /**
     * Write-only here; no reading accessor is declared in this class.
     */
    fun setTuyaSyncedAt(value: Long) = settings.putLong("tuyaSyncedAt", value)
    /**
     * Missing keys read as "auto".
     */
    var tuyaLanMode: String by string("auto")
    var tuyaLanInfo: Map<String, LanInfo> by json(MapSerializer(String.serializer(), LanInfo.serializer()), emptyMap())
    var tuyaLocalKeys: Map<String, String> by json(STRING_MAP, emptyMap())
    /**
     * An unparsable cache reads as an empty list.
     */
    var tuyaDevicesCache: List<TuyaDevice> by json(ListSerializer(TuyaDevice.serializer()), emptyList())
    var tuyaGuideUrl: String? by nullableString()
    var tuyaVideoUrl: String? by nullableString()

    // --- storage helpers ---
    private fun putOrRemove(key: String, value: String?) {
        // Removing the key instead of storing an empty string keeps null distinct from "".
        if (value == null) settings.remove(key) else settings.putString(key, value)
    }

    /**
     * For example, `token` is read from and written to the key "token".
     */
    private fun nullableString() = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = settings.getStringOrNull(property.name)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) = putOrRemove(property.name, value)
    }

    /**
     * The default is returned when the key is missing but is not written to storage.
     */
    private fun string(default: String) = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = settings.getString(property.name, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = settings.putString(property.name, value)
    }

    private fun boolean(default: Boolean) = object : ReadWriteProperty<Any?, Boolean> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = settings.getBoolean(property.name, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) = settings.putBoolean(property.name, value)
    }

    private fun int(default: Int) = object : ReadWriteProperty<Any?, Int> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = settings.getInt(property.name, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) = settings.putInt(property.name, value)
    }

    private fun long(default: Long) = object : ReadWriteProperty<Any?, Long> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = settings.getLong(property.name, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: Long) = settings.putLong(property.name, value)
    }

    /**
     * Encodes with the shared `JSON` instance, so every JSON-backed property ignores unknown
     * fields on read.
     */
    private fun <T> json(serializer: KSerializer<T>, default: T) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = readJson(property.name, serializer, default)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = writeJson(property.name, serializer, value)
    }

    /** A value that no longer parses reads as [default]. */
    private fun <T> readJson(key: String, serializer: KSerializer<T>, default: T): T =
        settings.getStringOrNull(key)?.let { runCatching { JSON.decodeFromString(serializer, it) }.getOrNull() } ?: default

    /**
     * The null branch is reached only for nullable types such as `tuyaLink`; it removes the key
     * instead of storing "null".
     */
    private fun <T> writeJson(key: String, serializer: KSerializer<T>, value: T) {
        if (value == null) settings.remove(key) else settings.putString(key, JSON.encodeToString(serializer, value))
    }

    private companion object {
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_ORPHAN_PUSH = "orphanPushToken"
        /**
         * Shared serializer for the string-to-string maps, including the encoded countdown specs.
         */
        val STRING_MAP = MapSerializer(String.serializer(), String.serializer())
        /**
         * Ignoring unknown keys lets values written with extra fields still decode instead of
         * falling back to defaults.
         */
        val JSON = Json { ignoreUnknownKeys = true }
    }
}
