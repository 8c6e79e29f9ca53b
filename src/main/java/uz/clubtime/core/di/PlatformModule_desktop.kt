/*
 * Binds the desktop implementations of platform services into a Koin module, one shared instance
 * per interface. Three bindings are decided when they are first resolved: the HTTP engine and the
 * SQLite file by JVM system properties, and the updater by the OS name and the local test profile.
 * Services the desktop lacks, such as push tokens, store review and Apple or Telegram login, are
 * bound to fixed objects. DesktopProfile supplies the preferences node and the data directory, so
 * its values decide where settings and the database live.
 */
package uz.clubtime.core.di

import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver

import com.russhwolf.settings.PreferencesSettings
import com.russhwolf.settings.Settings

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.ProxyBuilder
import io.ktor.client.engine.java.Java
import io.ktor.http.Url

import java.io.File
import java.util.Properties
import java.util.prefs.Preferences

import org.koin.core.module.Module
import org.koin.dsl.module

import uz.clubtime.core.connectivity.ConnectivityMonitor
import uz.clubtime.core.connectivity.DesktopConnectivityMonitor
import uz.clubtime.core.notify.DesktopNotifier
import uz.clubtime.core.notify.Notifier
import uz.clubtime.core.print.DesktopPrinterBridge
import uz.clubtime.core.print.PrinterBridge
import uz.clubtime.core.push.NoPushTokens
import uz.clubtime.core.push.PushTokens
import uz.clubtime.core.review.NoStoreReview
import uz.clubtime.core.review.StoreReview
import uz.clubtime.core.util.AppForegrounder
import uz.clubtime.core.util.AppleNativeLogin
import uz.clubtime.core.util.AvatarStore
import uz.clubtime.core.util.DesktopAppForegrounder
import uz.clubtime.core.util.DesktopGoogleLogin
import uz.clubtime.core.util.DesktopProfile
import uz.clubtime.core.util.DesktopSelfUpdater
import uz.clubtime.core.util.DesktopUrlOpener
import uz.clubtime.core.util.GoogleNativeLogin
import uz.clubtime.core.util.LanLock
import uz.clubtime.core.util.NoAppleNativeLogin
import uz.clubtime.core.util.NoLanLock
import uz.clubtime.core.util.NoTelegramNativeLogin
import uz.clubtime.core.util.NoopSelfUpdater
import uz.clubtime.core.util.SelfUpdater
import uz.clubtime.core.util.TelegramNativeLogin
import uz.clubtime.core.util.UrlOpener
import uz.clubtime.db.TimeClubDb

/**
 * Each `single` is built on its first request and then reused, so the system properties below are
 * read once; changing them later in the run has no effect on an instance that already exists.
 */
fun platformModule(): Module = module {
    single<AvatarStore> { AvatarStore() }
    // `clubtime.diag=1` berilsa (va `clubtime.diagOnline=1` berilmasa),
    // klient tarmoqdan ajratiladi: barcha so'rovlar 127.0.0.1:9 proksiga
    // yo'naltiriladi. Aks holda oddiy (proksiz) klient qaytariladi.
    single<HttpClientEngine> {
        // Both properties must be compared as exact strings: `-Dclubtime.diag=true` does not
        // match, and `diagOnline=1` keeps the plain engine even in diag mode.
        if (System.getProperty("clubtime.diag") == "1" &&
            System.getProperty("clubtime.diagOnline") != "1"
        ) {
            Java.create { proxy = ProxyBuilder.http(Url("http://127.0.0.1:9")) }
        } else Java.create()
    }

    single<ConnectivityMonitor> { DesktopConnectivityMonitor() }

    single<UrlOpener> { DesktopUrlOpener() }

    single<PrinterBridge> { DesktopPrinterBridge() }

    // LAN lock: desktop'da no-op.
    single<LanLock> { NoLanLock }

    // Auto-update: Windows va lokal test profilida o'chirilgan.
    single<SelfUpdater> {
        // `orEmpty` turns a missing `os.name` into an empty string, so the choice then rests on
        // `DesktopProfile.isLocalTest` alone. For example, "Windows 11" matches case-insensitively
        // and gets `NoopSelfUpdater`.
        val os = System.getProperty("os.name").orEmpty()
        if (os.contains("Windows", ignoreCase = true) || DesktopProfile.isLocalTest) {
            NoopSelfUpdater
        } else DesktopSelfUpdater(get())
    }

    // Telegram native login — desktop'da yo'q.
    single<TelegramNativeLogin> { NoTelegramNativeLogin }
    // Apple native login — desktop'da yo'q.
    single<AppleNativeLogin> { NoAppleNativeLogin }
    // Google login — desktop implementatsiyasi.
    single<GoogleNativeLogin> { DesktopGoogleLogin() }

    single<AppForegrounder> { DesktopAppForegrounder() }

    single<Notifier> { DesktopNotifier(get()) }

    // Sozlamalar: foydalanuvchi darajasidagi java.util.prefs (profil tuguni).
    single<Settings> {
        // Settings stored under one node stay separate from those under another, so two profiles
        // with different `prefsNode` values do not share stored settings.
        PreferencesSettings(
            Preferences.userRoot().node(DesktopProfile.prefsNode),
        )
    }

    single<StoreReview> { NoStoreReview }
    single<PushTokens> { NoPushTokens }

    single<SqlDriver> {
        val dir = DesktopProfile.dataDir
        // `clubtime.dbPath` berilsa, driver aynan shu faylni ochadi;
        // aks holda profil katalogidagi timeclub.db ishlatiladi.
        val dbFile = System.getProperty("clubtime.dbPath")
            ?.let { File(it) } ?: File(dir, "timeclub.db")
        JdbcSqliteDriver(
            url = "jdbc:sqlite:${dbFile.absolutePath}",
            properties = Properties().apply {
                // Baza band bo'lsa, darhol xato o'rniga 5 s kutadi.
                setProperty("busy_timeout", "5000")
            },
            schema = TimeClubDb.Schema,
        )
    }
}
