package uz.clubtime.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.russhwolf.settings.Settings
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.prefs.AppPreferences
import uz.clubtime.core.util.UrlOpener

private const val KEY_LAST_DAY = "feedbackPromptLastDay"
private const val KEY_SHOWN = "feedbackPromptShown"
private const val KEY_OFF = "feedbackPromptOff"

/**
 * Once-a-day feedback prompt ([FeedbackPromptRule]): asks the owner to write to support (Telegram,
 * else email). After [FeedbackPromptRule.OPT_OUT_AFTER_DAYS] earlier prompts it also offers to
 * turn the prompt off for good.
 */
@Composable
fun DailyFeedbackPrompt() {
    val settings = koinInject<Settings>()
    val prefs = koinInject<AppPreferences>()
    val opener = koinInject<UrlOpener>()
    val s = LocalStrings.current
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()).toString() }
    var show by remember {
        mutableStateOf(FeedbackPromptRule.shouldShow(today, settings.getStringOrNull(KEY_LAST_DAY), settings.getBoolean(KEY_OFF, false)))
    }
    if (!show) return
    val shownBefore = remember { settings.getInt(KEY_SHOWN, 0) }
    // Counted as shown as soon as it appears, so closing the window does not bring it back today.
    LaunchedEffect(Unit) {
        settings.putString(KEY_LAST_DAY, today)
        settings.putInt(KEY_SHOWN, shownBefore + 1)
    }
    val link = prefs.supportTelegram?.takeIf { it.isNotBlank() }?.let { "https://t.me/${it.removePrefix("@")}" }
        ?: prefs.supportEmail?.takeIf { it.isNotBlank() }?.let { "mailto:$it" }
    AppDialog(
        title = s.contactTitle,
        message = s.feedbackPromptBody,
        actions = buildList {
            if (FeedbackPromptRule.offerOptOut(shownBefore)) {
                add(DialogAction(s.feedbackPromptNever) { settings.putBoolean(KEY_OFF, true) })
            }
            add(DialogAction(s.updateLater) {})
            if (link != null) add(DialogAction(s.contactTitle, style = DialogActionStyle.PRIMARY) { opener.open(link) })
        },
        onDismiss = { show = false },
    )
}
