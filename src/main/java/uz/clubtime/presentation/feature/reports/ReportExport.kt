/*
 * Builds a plain-text report from ReportData, localized through Strings and formatted with
 * formatMoney. The head part holds the title, income by source and payment method, then optional
 * debt, expense and cash-left blocks. The tops part lists the leading stations and products. The
 * two parts are built separately so that the tops part alone can be dropped when the joined text
 * exceeds MAX_TEXT.
 */
package uz.clubtime.presentation.feature.reports

import uz.clubtime.core.i18n.Strings
import uz.clubtime.core.util.formatMoney
import uz.clubtime.domain.model.PayMethod

/**
 * Each top list prints at most this many rows, in the order given by data. For example, 8 stations
 * print only the first 5.
 */
private const val TOP_ROWS = 5

// Матннинг энг катта узунлиги; ундан ошса, тепа рўйхатлар ташлаб юборилади.
private const val MAX_TEXT = 2000

/**
 * Ҳисоботни [data] асосида матн кўринишида йиғади: даромад, қарзлар, чиқим ва қолдиқ блоклари,
 * сўнг энг кўп тушум берган станциялар ва маҳсулотлар.
 */
fun buildReportText(
    data: ReportData,
    periodLabel: String,
    clubName: String?,
    s: Strings,
): String {
    val head = buildString {
        append("📊 ").append(s.navReports)
        // A null or blank club name leaves the title line as the bare report name.
        if (!clubName.isNullOrBlank()) append(" · ").append(clubName)
        append('\n').append(periodLabel).append('\n')

        append("\n💰 ").append(s.cashIncome.uppercase()).append('\n')
        append("🎱 ").append(s.game).append(": ").append(moneyText(data.gameTotal)).append('\n')
        append("🍹 ").append(s.navBar).append(": ").append(moneyText(data.barTotal)).append('\n')
        // Прокат қатори фақат суммаси бўлса чиқади.
        if (data.rentalTotal > 0) {
            append("🛠 ").append(s.rentalTitle).append(": ").append(moneyText(data.rentalTotal)).append('\n')
        }
        append("🧾 ").append(s.sessionsCount).append(": ").append(data.sessions.toString()).append('\n')
        append("= ").append(s.shiftIncomeTotal).append(": ").append(moneyText(data.total)).append('\n')
        append('\n').append(s.payType).append(":\n")
        append("   ").append(s.payCash).append(": ").append(moneyText(data.incomeCash)).append('\n')
        append("   ").append(s.payCard).append(": ").append(moneyText(data.incomeCard)).append('\n')
        append("   ").append(s.payTransfer).append(": ").append(moneyText(data.incomeTransfer)).append('\n')

        // Қарзлар блоки: берилган қарз минус билан, қайтарилгани плюс билан.
        val debts = data.debts
        // Either positive total shows the debt block. It also forces the cash-left block below,
        // even when there are no expenses.
        val showDebts = debts.givenTotal > 0 || debts.repaidTotal > 0
        if (showDebts) {
            append("\n📒 ").append(s.debtsTitle.uppercase()).append('\n')
            if (debts.givenTotal > 0) {
                // Only positive amounts reach minusText here, so the line always carries the "−"
                // sign.
                append("   ").append(s.debtGivenLabel).append(": ").append(minusText(debts.givenTotal)).append('\n')
            }
            if (debts.repaidTotal > 0) {
                // The "+" is added here because moneyText itself adds no sign.
                append("   ").append(s.debtRepaidLabel).append(": +").append(moneyText(debts.repaidTotal)).append('\n')
            }
        }

        // With no expenses and no debts, the head ends after the payment-method split. The expense
        // sub-block needs expenses of its own, but cash-left also appears for debts alone.
        if (data.expenseTotal > 0 || showDebts) {
            if (data.expenseTotal > 0) {
                append("\n💸 ").append(s.cashExpense.uppercase()).append('\n')
                append("   ").append(s.payCash).append(": ").append(minusText(data.expenseCash)).append('\n')
                append("   ").append(s.payCard).append(": ").append(minusText(data.expenseCard)).append('\n')
                append("   ").append(s.payTransfer).append(": ").append(minusText(data.expenseTransfer)).append('\n')
                append("= ").append(s.shiftExpenseTotal).append(": ").append(minusText(data.expenseTotal)).append('\n')
            }
            append("\n💵 ").append(s.shiftCashLeftTitle.uppercase()).append('\n')
            // Карта ва ўтказма қолдиғи: даромад − чиқим + шу усулдаги қарзлар фарқи.
            append("   ").append(s.payCash).append(": ").append(moneyText(data.cashLeft)).append('\n')
            // Card leftover is computed here, not read from data. For example, income 100000 minus
            // expense 30000 plus a card debt net of 5000 gives 75000.
            append("   ").append(s.payCard)
                .append(": ").append(moneyText(data.incomeCard - data.expenseCard + debts.net(PayMethod.CARD)))
                .append('\n')
            append("   ").append(s.payTransfer)
                .append(": ").append(moneyText(data.incomeTransfer - data.expenseTransfer + debts.net(PayMethod.TRANSFER)))
                .append('\n')
            // The total comes from data.netLeft and is not the sum of the three lines printed
            // above.
            append("= ").append(s.total).append(": ").append(moneyText(data.netLeft)).append('\n')
        }
    }

    val tops = buildString {
        // Фақат рўйхати бўш бўлмаган бўлим ёзилади.
        if (data.topStations.isNotEmpty()) {
            append("\n🏆 ").append(s.topStationsTitle.uppercase()).append('\n')
            data.topStations.take(TOP_ROWS).forEach { st ->
                append("   ").append(st.name).append(" — ")
                    .append(moneyText(st.amount)).append('\n')
            }
        }
        if (data.topProducts.isNotEmpty()) {
            append("\n🍹 ").append(s.topSoldTitle.uppercase()).append('\n')
            data.topProducts.take(TOP_ROWS).forEach { p ->
                append("   ").append(p.name).append(" × ").append(p.qty.toString())
                append(" — ").append(moneyText(p.amount)).append('\n')
            }
        }
    }

    // Чегарадан ошса, тепа рўйхатларсиз фақат асосий қисм қайтарилади.
    val full = (head + tops).trimEnd()
    // For example, a 2100-character result falls back to the head alone, trimmed. The head itself
    // is never shortened, so it can still exceed MAX_TEXT.
    return if (full.length <= MAX_TEXT) full else head.trimEnd()
}

// Pure number → text — кирим/чиқим/қолдиқ/жами/қарз/станция/маҳсулот блоклари ҳаммаси шуни ишлатади.

private fun moneyText(v: Long): String = formatMoney(v)

/** Айриладиган сумма: нолдан бошқасининг олдига «−» белгиси қўйилади. */
private fun minusText(v: Long): String = if (v == 0L) moneyText(0) else "−" + moneyText(v)
