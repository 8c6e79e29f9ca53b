/*
 * Renders a card for recording how much of a total stays unpaid as a debt, and for which debtor,
 * along with its matcher and small widgets. DebtCaptureCard reads debtor balances as a flow from
 * the injected DebtRepository. It never holds state itself: every edit goes back through onChange
 * as a copied DebtDraft, so the caller owns the draft. Typing a name runs matchDebtors over the
 * balances to offer suggestions. Tapping one fills debtorId, name and phone, and the card then
 * shows a summary with a clear button instead of the inputs. DebtField and DebtorAvatar are the
 * shared input and avatar pieces.
 */
package uz.clubtime.presentation.feature.debts

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.koin.compose.koinInject
import uz.clubtime.core.i18n.localStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.sanitizeMoneyInput
import uz.clubtime.data.repository.DebtRepository
import uz.clubtime.domain.model.DebtorBalance
import uz.clubtime.presentation.components.AppKeyboard
import uz.clubtime.presentation.components.deskFocusRing
import uz.clubtime.presentation.components.thousandsSpacing
import uz.clubtime.presentation.components.tint

/** Debt-capture block: pick an existing debtor (suggested as you type) or
 *  enter a new name, then the amount paid now. */
@Composable
fun DebtCaptureCard(
    total: Long,
    draft: DebtDraft,
    onChange: (DebtDraft) -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = localStrings.current
    val colors = AppTheme.colors
    val repo = koinInject<DebtRepository>()
    // remember(repo) keeps one flow across recompositions so collectAsState does not resubscribe
    // each time, and the list is empty until the flow first emits.
    val balances by remember(repo) { repo.observeBalances() }.collectAsState(initial = emptyList())
    // debtorId is resolved against the current balances, so an id absent from the list (including
    // before the first emission) leaves picked null and the card shows the name field instead.
    val picked = draft.debtorId?.let { id -> balances.firstOrNull { it.debtor.id == id } }
    // The unpaid remainder is clamped at zero, for example total 100000 and paid 30000 give 70000,
    // while paid 120000 gives 0 rather than a negative debt.
    val debt = (total - draft.paidAmount).coerceAtLeast(0L)
    // Only counts once something is typed, and paying exactly the total already counts, since
    // nothing would remain: total 50000 with paid "50000" gives true.
    val tooMuch = draft.paid.isNotEmpty() && draft.paidAmount >= total

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(colors.surface2)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A resolved debtor shows a summary row, and otherwise the name search and phone inputs
        // are shown.
        if (picked != null) {
            // An existing debtor is selected → tiny summary + change.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.surface)
                    .border(1.dp, colors.hairline2, RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(Icons.Filled.CheckCircle, null, tint = colors.free, modifier = Modifier.size(20.dp))
                Column(Modifier.weight(1f)) {
                    Text(picked.debtor.name, style = AppTheme.type.bodyStrong, color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        "${s.debtOwesNow}: ${formatMoney(picked.balance)}",
                        style = AppTheme.type.caption,
                        color = if (picked.balance > 0) colors.over else colors.text2,
                    )
                }
                // Clearing resets debtorId, name and phone together, so the search branch starts
                // empty rather than keeping the picked debtor's details.
                Box(
                    modifier = Modifier
                        .size(30.dp)
                        .clip(CircleShape)
                        .background(colors.surface2)
                        .clickable { onChange(draft.copy(debtorId = null, name = "", phone = "")) },
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Close, null, tint = colors.text2, modifier = Modifier.size(16.dp)) }
            }
        } else {
            // New or returning by name.
            DebtField(
                value = draft.name,
                onChange = { onChange(draft.copy(debtorId = null, name = it)) },
                placeholder = s.debtCustomerName,
                leading = true,
            )
            // Suggestions are recomputed on every recomposition from the typed name; typing also
            // sets debtorId to null, so a typed name equal to an existing debtor stays unlinked
            // until a suggestion is tapped.
            val matches = matchDebtors(balances, draft.name)
            // matchDebtors returns nothing for a blank query, so a blank name always falls through
            // to the hint, while a non-blank name with no hits shows neither list nor hint.
            if (matches.isNotEmpty()) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.surface)
                        .border(1.dp, colors.hairline1, RoundedCornerShape(12.dp)),
                ) {
                    matches.forEach { m ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Picking copies id, name and phone from the stored debtor, so
                                    // the draft mirrors that record.
                                    onChange(
                                        draft.copy(
                                            debtorId = m.debtor.id,
                                            name = m.debtor.name,
                                            phone = m.debtor.phone,
                                        ),
                                    )
                                }
                                .padding(horizontal = 12.dp, vertical = 9.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            DebtorAvatar(name = m.debtor.name, size = 28)
                            Column(Modifier.weight(1f)) {
                                Text(
                                    m.debtor.name,
                                    style = AppTheme.type.body.copy(fontWeight = FontWeight.SemiBold),
                                    color = colors.text, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                // The phone line is shown only when the debtor has a non-blank
                                // phone.
                                if (m.debtor.phone.isNotBlank()) {
                                    Text(m.debtor.phone, style = AppTheme.type.caption, color = colors.text2, maxLines = 1)
                                }
                            }
                            // Balances above zero use the over colour, and zero or less use muted.
                            Text(
                                formatMoney(m.balance),
                                style = AppTheme.type.mono.copy(fontSize = 13.sp, fontWeight = FontWeight.Bold),
                                color = if (m.balance > 0) colors.over else colors.muted,
                            )
                        }
                    }
                }
            } else if (draft.name.isBlank()) {
                Text(s.debtPickHint, style = AppTheme.type.caption, color = colors.muted)
            }
            // The phone input exists only in the search branch; with a picked debtor the phone was
            // copied from the record.
            DebtField(draft.phone, { onChange(draft.copy(phone = it)) }, s.debtPhone, phone = true)
        }

        Text(s.debtPaidNow.uppercase(), style = AppTheme.type.microLabel, color = colors.muted)
        // Each keystroke goes through sanitizeMoneyInput before reaching the draft, so draft.paid
        // only ever holds what that function returns.
        DebtField(
            value = draft.paid,
            onChange = { onChange(draft.copy(paid = sanitizeMoneyInput(it))) },
            placeholder = "0",
            numeric = true,
        )

        // Live badge: what goes on the record.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background((if (tooMuch) colors.muted else colors.over).tint(10))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When the payment covers the total, the badge shows the too-much message and hides
            // the amount; otherwise it shows the remaining debt.
            Text(
                if (tooMuch) s.debtPaidTooMuch else s.debtGoesOn,
                style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
                color = if (tooMuch) colors.text2 else colors.over,
                modifier = Modifier.weight(1f),
            )
            if (!tooMuch) {
                Text(
                    formatMoney(debt),
                    style = AppTheme.type.mono.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                    color = colors.over,
                )
            }
        }
        // Projected balance for a debtor who already owes, for example balance 40000 plus debt
        // 70000 shows 110000; hidden when nothing is added.
        if (picked != null && picked.balance > 0 && !tooMuch) {
            Text(
                "${s.debtOwedAfter}: ${formatMoney(picked.balance + debt)}",
                style = AppTheme.type.caption,
                color = colors.text2,
            )
        }
        // The warning appears once an amount is typed while there is neither a name nor a picked
        // debtor.
        if (draft.name.isBlank() && draft.paid.isNotEmpty() && picked == null) {
            Text(s.debtNameRequired, style = AppTheme.type.caption, color = colors.over)
        }
    }
}

/** Case-insensitive prefix/word/contains match over existing debtors, plus a
 *  phone-digits match for queries with at least 3 digits. Prefix hits rank
 *  first, then larger balances. */
fun matchDebtors(all: List<DebtorBalance>, query: String, limit: Int = 4): List<DebtorBalance> {
    // Names are lowercased below too, so matching ignores case, and surrounding spaces in the
    // query are dropped.
    val q = query.trim().lowercase()
    // A blank query yields no suggestions at all.
    if (q.isEmpty()) return emptyList()
    // Only the digits of the query are kept for the phone match, for example "+998 90" gives
    // "99890", and they are used only when there are 3 or more.
    val digits = q.filter { it.isDigit() }
    // Survivors are ordered with names starting with q first, then by larger balance, then cut to
    // limit; query "al" puts "Alisher" with 10000 before "Sal" with 50000.
    return all.filter { b ->
        val name = b.debtor.name.lowercase()
        // Because contains(q) also covers the prefix and word-start checks, any name containing q
        // matches; failing that, the query digits must appear inside the phone's digits.
        name.startsWith(q) || name.split(' ').any { it.startsWith(q) } || name.contains(q) ||
            (digits.length >= 3 && b.debtor.phone.filter { it.isDigit() }.contains(digits))
    }.sortedWith(compareByDescending<DebtorBalance> { it.debtor.name.lowercase().startsWith(q) }
        .thenByDescending { it.balance })
        .take(limit)
}

/**
 * Draws a circle with the uppercase first letter of the trimmed name, or a person icon when the
 * name is blank. Letter and icon scale with size, so size 36 gives a 15.12sp letter or a 19.8dp
 * icon.
 */
@Composable
fun DebtorAvatar(name: String, size: Int = 36) {
    val colors = AppTheme.colors
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(colors.over.tint(14)),
        contentAlignment = Alignment.Center,
    ) {
        val initial = name.trim().firstOrNull()?.uppercaseChar()
        if (initial != null) {
            Text(
                initial.toString(),
                style = AppTheme.type.bodyStrong.copy(fontSize = (size * 0.42f).sp),
                color = colors.over,
            )
        } else {
            Icon(Icons.Filled.Person, null, tint = colors.over, modifier = Modifier.size((size * 0.55f).dp))
        }
    }
}

/**
 * A single-line input 48dp tall, with a person icon when leading is set and a keyboard chosen by
 * the numeric and phone flags.
 */
@Composable
fun DebtField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    numeric: Boolean = false,
    phone: Boolean = false,
    leading: Boolean = false,
) {
    val colors = AppTheme.colors
    val shape = RoundedCornerShape(13.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(colors.surface)
            .border(1.dp, colors.hairline2, shape)
            .deskFocusRing(shape)
            .padding(horizontal = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (leading) {
            Icon(Icons.Filled.Person, null, tint = colors.muted, modifier = Modifier.size(18.dp))
        }
        Box(Modifier.weight(1f)) {
            // The placeholder sits in the same Box beneath the text field and is drawn only while
            // the value is empty, so it disappears at the first character.
            if (value.isEmpty()) {
                Text(placeholder, style = AppTheme.type.body, color = colors.muted, maxLines = 1)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = (if (numeric) AppTheme.type.mono.copy(fontWeight = FontWeight.SemiBold) else AppTheme.type.body)
                    .copy(color = colors.text, fontSize = 15.sp),
                keyboardOptions = when {
                    // The when is checked in order, so numeric wins if both numeric and phone are
                    // set.
                    numeric -> AppKeyboard.money
                    phone -> KeyboardOptions(keyboardType = KeyboardType.Phone)
                    else -> AppKeyboard.name
                },
                cursorBrush = SolidColor(colors.text),
                // Money fields are shown with thousands spacing; the raw value
                // itself stays unformatted.
                visualTransformation = if (numeric) thousandsSpacing() else VisualTransformation.None,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
