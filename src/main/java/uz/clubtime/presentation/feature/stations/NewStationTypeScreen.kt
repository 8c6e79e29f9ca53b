/*
 * Renders a full-screen form for a station type: name, hourly rate, time tariffs and design,
 * handed to the caller through onCreate. Every field lives in local Compose state seeded from the
 * initial parameters. Validity is recomputed on each recomposition from the name and the parsed
 * rate. One submit lambda serves both the button and the Enter key, and both paths are gated by
 * that validity. The error parameter only marks the matching text field as in error; the screen
 * never sets it. FieldLabel gives each section heading the same caption style.
 */
package uz.clubtime.presentation.feature.stations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import uz.clubtime.core.i18n.LocalStrings
import uz.clubtime.core.theme.AppTheme
import uz.clubtime.core.theme.Dimens
import uz.clubtime.core.util.formatMoney
import uz.clubtime.core.util.parseMoney
import uz.clubtime.core.util.rateHourlyPresets
import uz.clubtime.core.util.sanitizeMoneyInput
import uz.clubtime.core.util.toMoneyInput
import uz.clubtime.domain.model.StationDesign
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TariffRule
import uz.clubtime.presentation.components.AppKeyboard
import uz.clubtime.presentation.components.DesignPicker
import uz.clubtime.presentation.components.FilterChip
import uz.clubtime.presentation.components.FullScreenHeader
import uz.clubtime.presentation.components.submitOnEnter
import uz.clubtime.presentation.components.surfaceTierOf
import uz.clubtime.presentation.components.thousandsSpacing

/**
 * Form for a new station type, or for editing an existing one.
 *
 * • Free-form name, up to 60 characters.
 * • A design picker for the type's look.
 * • Rate is required, quick chips fill it in.
 * Passing [initialName] turns the form into “edit”; without it the form
 * creates a “new type”.
 */
@Composable
fun NewStationTypeScreen(
    error: AddError?,
    designs: List<StationDesign>,
    onCreate: (
        name: String,
        type: StationType?,
        defaultRate: Long,
        Long?,
        designId: String,
        tariffs: List<TariffRule>,
    ) -> Unit,
    onBack: () -> Unit,
    initialName: String? = null,
    initialType: StationType? = StationType.BILLIARD,
    initialRate: Long = 0L,
    initialDesignId: String = "",
    initialTariffs: List<TariffRule> = emptyList(),
) {
    val s = LocalStrings.current
    val colors = AppTheme.colors
    // Edit mode depends only on initialName being non-null, so even an empty string counts as
    // editing. It switches the header title, hides the creation hint and changes the button label.
    val editing = initialName != null
    // Начальный дизайн: по id, затем первый с тем же типом, затем просто первый.
    val initial = remember(designs, initialDesignId, initialType) {
        // Keyed on designs as well as the ids, so a new design list re-derives the starting
        // design. With an empty list this yields null, and type then falls back to initialType.
        designs.firstOrNull { it.id == initialDesignId }
            ?: designs.firstOrNull { it.type == initialType }
            ?: designs.firstOrNull()
    }
    // Keyed on the derived design's id, so the user's pick survives recompositions and resets only
    // when that id changes.
    var picked by remember(initial?.id) { mutableStateOf(initial) }
    // Поверхность, выведенная из исходного designId.
    val initialTier = surfaceTierOf(initialDesignId)
    // Resets only when initialDesignId changes; otherwise it changes solely through DesignPicker's
    // onPick.
    var tierPick by remember(initialDesignId) { mutableStateOf(initialTier) }
    // The name, rate and tariffs states have no remember keys, so they keep user edits but are not
    // re-seeded if the initial parameters change while the screen stays composed.
    var name by remember { mutableStateOf(initialName ?: "") }
    // A zero or negative initialRate leaves the field empty, so the form starts invalid until a
    // positive amount is entered.
    var rate by remember { mutableStateOf(if (initialRate > 0) toMoneyInput(initialRate) else "") }
    var tariffs by remember { mutableStateOf(initialTariffs) }
    val ratePresets = rateHourlyPresets()
    // The name "  " is blank and fails. A rate text that parseMoney cannot read counts as 0 and
    // fails too. Only a non-blank name with a positive parsed rate enables submit.
    val valid = name.isNotBlank() && (parseMoney(rate) ?: 0L) > 0L
    // initialType is nullable, so onCreate can receive a null type when no design is picked.
    val type = picked?.type ?: initialType
    // Выбранная поверхность важнее; иначе id выбранного дизайна.
    val chosenDesignId = tierPick?.designId ?: picked?.id.orEmpty()
    // The submitted rate falls back to 0 when the text does not parse, but the button and Enter
    // only call this while valid holds, so a positive parse is expected. Tariff rows with no days
    // selected or a non-positive hourly rate are dropped here rather than rejected, so half-filled
    // rows in the editor never reach onCreate. The name is trimmed only on submit, so the field
    // keeps the user's spaces while typing.
    val submit = {
        onCreate(
            name.trim(),
            type,
            parseMoney(rate) ?: 0L,
            null,
            chosenDesignId,
            tariffs.filter { it.days != 0 && it.rateHourly > 0 },
        )
    }

    // The Enter handler repeats the valid check itself, because unlike the button it has no
    // enabled state to block it.
    Column(
        Modifier.fillMaxSize().imePadding().submitOnEnter { if (valid) submit() },
        verticalArrangement = Arrangement.Top,
    ) {
        FullScreenHeader(if (editing) s.editTypeTitle else s.newTypeTitle, onBack)

        // weight(1f) gives the scrolling body all space between the header and the submit box, so
        // the button stays pinned at the bottom. The outer imePadding lifts that button above the
        // keyboard.
        Column(
            Modifier.weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = Dimens.screenHPadding),
            verticalArrangement = Arrangement.spacedBy(Dimens.gapL),
        ) {
            // ── Name ─────────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                FieldLabel(s.nameLabel)
                // take(60) silently truncates longer input, pasted text included, rather than
                // refusing the edit.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(s.typeNamePlaceholder, color = colors.muted, style = AppTheme.type.body) },
                    isError = error == AddError.EMPTY_NAME,
                    keyboardOptions = AppKeyboard.name,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                Text(s.typeNameHint, color = colors.muted, style = AppTheme.type.caption)
            }

            // ── Hint — only when creating ─────────────────────────
            if (!editing) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(Dimens.cardRadius))
                        .background(colors.surface2)
                        .padding(13.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Icon(
                        Icons.Filled.Info,
                        contentDescription = null,
                        tint = colors.muted,
                        modifier = Modifier.size(18.dp),
                    )
                    Text(s.addTablesHint, color = colors.text2, style = AppTheme.type.caption)
                }
            }

            // ── Base tariff — required, chips fill the input ──────
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(s.hourlyRate)
                // The state holds the sanitized raw text; thousandsSpacing changes only what is
                // drawn. parseMoney and the chip comparison therefore see unspaced text.
                OutlinedTextField(
                    value = rate,
                    onValueChange = { rate = sanitizeMoneyInput(it) },
                    modifier = Modifier.fillMaxWidth(),
                    suffix = { Text("/" + s.perHour, color = colors.muted, style = AppTheme.type.caption) },
                    isError = error == AddError.INVALID_RATE,
                    visualTransformation = thousandsSpacing(),
                    keyboardOptions = AppKeyboard.money,
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A chip counts as selected whenever the rate text equals its toMoneyInput
                    // form. Typing the same amount by hand highlights it just as clicking does.
                    ratePresets.forEach { preset ->
                        FilterChip(
                            text = formatMoney(preset),
                            selected = rate == toMoneyInput(preset),
                            onClick = { rate = toMoneyInput(preset) },
                        )
                    }
                }
            }

            // ── Time tariffs ─────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(s.tariffTitle)
                // The editor receives the whole list and reports a replacement list. Incomplete
                // rows stay in state here and are filtered out only at submit.
                TariffEditor(tariffs = tariffs, onChange = { tariffs = it })
            }

            // ── Design ───────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                FieldLabel(s.designLabel)
                // One callback sets both the design and the surface together, so the two
                // selections are replaced as a pair.
                DesignPicker(
                    designs,
                    picked,
                    tierPick,
                    onPick = { d, t -> picked = d; tierPick = t },
                )
                Text(s.designHint, color = colors.muted, style = AppTheme.type.caption)
            }
        }

        // ── Submit ───────────────────────────────────────────────
        // When adding, the label also shows the entered type name.
        Box(Modifier.padding(Dimens.screenHPadding)) {
            Button(
                onClick = submit,
                enabled = valid,
                modifier = Modifier.fillMaxWidth().heightIn(min = Dimens.buttonMinHeight),
            ) {
                Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                // The leading two spaces separate the text from the check icon. When adding with
                // the name " Pool ", the label reads the add string, a middle dot and "Pool",
                // trimmed. A blank name shows the add string alone, and editing always shows the
                // save string.
                Text(
                    text =
                        if (editing) "  " + s.save else if (name.isBlank()) "  " + s.add else "  ${s.add} · ${name.trim()}",
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Caption-sized heading in the theme's secondary text color, made semibold by copying the caption
 * style. Used above each section of the form.
 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier,
        color = AppTheme.colors.text2,
        style = AppTheme.type.caption.copy(fontWeight = FontWeight.SemiBold),
    )
}
