package uz.clubtime.data.mapper

import kotlinx.datetime.Instant
import uz.clubtime.data.local.enumOrNull
import uz.clubtime.data.remote.dto.BarCategoryDto
import uz.clubtime.data.remote.dto.DebtEntryDto
import uz.clubtime.data.remote.dto.DebtorDto
import uz.clubtime.data.remote.dto.ExpenseDto
import uz.clubtime.data.remote.dto.ProductDto
import uz.clubtime.data.remote.dto.RentalItemDto
import uz.clubtime.data.remote.dto.ReportSummaryDto
import uz.clubtime.data.remote.dto.SaleDto
import uz.clubtime.data.remote.dto.SessionLogDto
import uz.clubtime.data.remote.dto.WorkShiftDto
import uz.clubtime.domain.model.BarCategory
import uz.clubtime.domain.model.DebtEntry
import uz.clubtime.domain.model.DebtKind
import uz.clubtime.domain.model.Debtor
import uz.clubtime.domain.model.Expense
import uz.clubtime.domain.model.ExpenseCategory
import uz.clubtime.domain.model.PayMethod
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Product
import uz.clubtime.domain.model.RentalItem
import uz.clubtime.domain.model.RentalKind
import uz.clubtime.domain.model.ReportSummary
import uz.clubtime.domain.model.Sale
import uz.clubtime.domain.model.SaleKind
import uz.clubtime.domain.model.SessionLog
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.model.TypeRevenue
import uz.clubtime.domain.model.WorkShift

/** Null for a row without id or name; an unknown kind falls back to OTHER. */
fun RentalItemDto.toDomain(): RentalItem? {
    if (id.isBlank() || name.isBlank()) return null
    return RentalItem(
        id = id,
        name = name,
        kind = RentalKind.entries.firstOrNull { it.name == kind } ?: RentalKind.OTHER,
        rateHourly = rateHourly,
        quantity = quantity,
        isActive = active,
    )
}

fun ReportSummaryDto.toDomain(): ReportSummary = ReportSummary(
    range = range,
    total = total,
    tables = tables,
    bar = bar,
    sessions = sessions,
    avgCheck = avgCheck,
    byType = byType.map { TypeRevenue(it.type, it.amount) },
)

// ── Rows of the sync pull (times in epoch seconds; an unknown enum name falls back to a default) ──


fun SaleDto.toDomain(): Sale = Sale(
    id = id, ts = Instant.fromEpochSeconds(ts), kind = enumOrNull<SaleKind>(kind) ?: SaleKind.BAR, refId = refId, name = name,
    amount = amount, qty = qty, cost = cost, payMethod = payMethod?.let { enumOrNull<PayMethod>(it) ?: PayMethod.CASH },
    receiptId = receiptId, productName = productName, stationCategory = stationCategory,
)

fun SessionLogDto.toDomain(): SessionLog = SessionLog(
    id = id, stationId = stationId, stationName = stationName, category = category,
    type = StationType.entries.firstOrNull { it.name == type },
    startedAt = Instant.fromEpochSeconds(startedAt), endedAt = Instant.fromEpochSeconds(endedAt),
    durationSec = durationSec, pausedSec = pausedSec, plan = enumOrNull<PlanType>(plan) ?: PlanType.HOURLY, rate = rate,
    timeCharge = timeCharge, barTotal = barTotal, discount = discount, payMethod = enumOrNull<PayMethod>(payMethod) ?: PayMethod.CASH,
    voided = voided, manual = manual, recordedAt = recordedAt?.let(Instant::fromEpochSeconds), rentalTotal = rentalTotal,
    laps = laps, segments = segments, rentals = rentals, sessionUid = sessionUid,
)

fun ExpenseDto.toDomain(): Expense = Expense(
    id = id, at = Instant.fromEpochSeconds(at), amount = amount, category = enumOrNull<ExpenseCategory>(category) ?: ExpenseCategory.OTHER,
    payMethod = enumOrNull<PayMethod>(payMethod) ?: PayMethod.CASH, note = note, shiftId = shiftId.orEmpty(), createdBy = createdBy.orEmpty(),
)

fun DebtorDto.toDomain(): Debtor = Debtor(
    id = id, name = name, phone = phone.orEmpty(), note = note.orEmpty(),
    createdAt = Instant.fromEpochSeconds(createdAt), createdBy = createdBy.orEmpty(),
)

/** Null when the kind is unknown to this app version. */
fun DebtEntryDto.toDomain(): DebtEntry? = DebtKind.entries.firstOrNull { it.name == kind }?.let {
    DebtEntry(
        id = id, debtorId = debtorId, at = Instant.fromEpochSeconds(at), kind = it, amount = amount,
        payMethod = enumOrNull<PayMethod>(payMethod) ?: PayMethod.CASH, note = note.orEmpty(), refId = refId.orEmpty(),
        shiftId = shiftId.orEmpty(), createdBy = createdBy.orEmpty(),
    )
}

fun WorkShiftDto.toDomain(): WorkShift = WorkShift(
    id = id, startedAt = Instant.fromEpochSeconds(startedAt), endedAt = Instant.fromEpochSeconds(endedAt),
    gameTotal = gameTotal, barTotal = barTotal, total = total, sessions = sessions, cash = cash, card = card,
    transfer = transfer, expenseTotal = expenseTotal, expenseCash = expenseCash, expenseCard = expenseCard,
    expenseTransfer = expenseTransfer, rentalTotal = rentalTotal, debtGivenCash = debtGivenCash,
    debtGivenCashless = debtGivenCashless, debtRepaidCash = debtRepaidCash, debtRepaidCashless = debtRepaidCashless,
)

fun ProductDto.toDomain(): Product = Product(
    id = id, name = name, categoryId = categoryId.orEmpty(), sellPrice = sellPrice ?: 0, costPrice = costPrice ?: 0,
    unit = unit ?: "dona", unitValue = unitValue ?: 1.0, stock = stock ?: 0,
)

fun BarCategoryDto.toDomain(): BarCategory = BarCategory(id = id, name = name, icon = icon.orEmpty(), sort = sort ?: 0)
