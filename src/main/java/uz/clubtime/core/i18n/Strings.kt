/*
 * Supplies the UI text to Compose screens in the user's language. AppLanguage picks a language,
 * stringsFor maps it to one catalogue object, and that object is provided through LocalStrings.
 * Screens then read LocalStrings.current, or the localStrings alias, which is the same local.
 * Where nothing is provided, readers get UzStrings. Because the local is static, providing a
 * different catalogue recomposes the whole subtree under the provider, not only the readers. The
 * Strings interface is the contract each catalogue fulfils: plain labels are properties, and texts
 * that embed a value are functions, so each language lays out its own sentence.
 */
package uz.clubtime.core.i18n

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** All UI copy, resolved from the active [Strings] catalogue. */
val LocalStrings = staticCompositionLocalOf<Strings> { UzStrings }

/**
 * The when lists every AppLanguage entry and has no else branch, so adding an entry to the enum
 * stops compilation here until it gets a catalogue. For example, AppLanguage.detect("ru-RU",
 * "Asia/Tashkent") gives RU, which maps to RuStrings, while AppLanguage.fromCode with an unknown
 * code gives UZ and so UzStrings.
 */
fun stringsFor(language: AppLanguage): Strings = when (language) {
    AppLanguage.UZ -> UzStrings
    AppLanguage.RU -> RuStrings
    AppLanguage.EN -> EnStrings
    AppLanguage.KK -> KkStrings
    AppLanguage.KY -> KyStrings
    AppLanguage.TG -> TgStrings
    AppLanguage.TK -> TkStrings
    AppLanguage.AZ -> AzStrings
    AppLanguage.HY -> HyStrings
    AppLanguage.BE -> BeStrings
    AppLanguage.RO -> RoStrings
}

/** The UI copy; each language is one catalogue object implementing it. */
interface Strings {
    /**
     * Every member has no default body, so each of the eleven objects stringsFor returns must
     * provide it, whether directly or by inheritance. Adding or renaming a member therefore
     * touches every catalogue.
     */
    val expenseOwnerDraw: String
    val expenseSalary: String
    val expenseRent: String
    val expenseRepair: String
    val expenseOther: String
    val feedbackPromptBody: String
    val feedbackPromptNever: String
    /**
     * From here down to yesterday the members mostly run in case-insensitive alphabetical order,
     * with a few exceptions such as welcomeTitle.
     */
    val actionBar: String
    val actionStart: String
    val actionStop: String
    /**
     * The day part arrives as ready text, so the catalogue only positions it inside its own
     * sentence.
     */
    fun activeAt(dayPart: String): String
    val add: String
    val addStationCta: String
    val addTablesHint: String
    val all: String
    val amount: String
    val apMyCards: String
    val appPinEnter: String
    val appPinRow: String
    val appPinSettingsTitle: String
    val appPinTitle: String
    /**
     * The count of days is passed as a number, so each catalogue forms the wording around it
     * itself.
     */
    fun autoStoppedMsg(days: Int): String
    val barSales: String
    val branchesTitle: String
    val budgetCategoryAll: String
    val busy: String
    val cancel: String
    val cashExpected: String
    val cashExpense: String
    val cashIncome: String
    val cashOnHand: String
    val cashRealised: String
    val cashToday: String
    val categoriesTitle: String
    val categoryWord: String
    val changeCategory: String
    val clockFixHint: String
    val clockRecheck: String
    val clockStillWrong: String
    /**
     * The skew is passed already formatted as a String. This catalogue function does no time
     * arithmetic or formatting; it only places the text.
     */
    fun clockWrongBody(skew: String): String
    val clockWrongTitle: String
    val closeConfirmBody: String
    val closeConfirmBtn: String
    val closeConfirmTitle: String
    val closeShift: String
    val confirm: String
    val contactTitle: String
    /**
     * This and currentController both take the device's display name as plain text and embed it in
     * a language-specific sentence.
     */
    fun controlledBy(deviceName: String): String
    val controlledByOldDevice: String
    val controlledByOther: String
    val controlTaken: String
    val cost: String
    val cropHint: String
    val cropTitle: String
    val currentBill: String
    fun currentController(deviceName: String): String
    /**
     * Day and month come in as separate integers, so each catalogue chooses its own order and
     * separators for the date.
     */
    fun dayMonth(day: Int, month: Int): String
    val daysWord: String
    val debtCustomerName: String
    val debtGivenLabel: String
    val debtGoesOn: String
    val debtNameRequired: String
    val debtOwedAfter: String
    val debtOwesNow: String
    val debtPaidNow: String
    val debtPaidTooMuch: String
    val debtPhone: String
    val debtPickHint: String
    val debtRepaidLabel: String
    val debtsTitle: String
    val delete: String
    val designHint: String
    val designLabel: String
    val deskSelectStation: String
    val deviceController: String
    val deviceForget: String
    /**
     * The device name is embedded in the confirmation body, while deviceForgetTitle stays fixed
     * text.
     */
    fun deviceForgetBody(deviceName: String): String
    val deviceForgetControllerError: String
    val deviceForgetTitle: String
    val deviceObserver: String
    val devicesEmpty: String
    val devicesSubtitle: String
    val devicesTitle: String
    val deviceThis: String
    val durationLabel: String
    val edit: String
    val editTypeTitle: String
    val employeePinSettingsTitle: String
    val endTimeLabel: String
    val errBeforeShift: String
    val errorGeneric: String
    val errorNetwork: String
    val errOverlapBusy: String
    val errSessionMismatch: String
    val errTimeRange: String
    /**
     * The day limit is a parameter rather than part of the text, so changing the limit needs no
     * catalogue edits.
     */
    fun errTooOld(days: Int): String
    val errVoidEdited: String
    val errVoidHasBar: String
    val errVoidLate: String
    /**
     * The changes argument is one ready-made String. The catalogue only frames it together with
     * the product name.
     */
    fun evtEdit(productName: String, changes: String): String
    val evtFieldCost: String
    val evtFieldName: String
    val evtFieldPrice: String
    val evtFieldStock: String
    /**
     * Takes the product name, a quantity and a stock figure as separate values, and each catalogue
     * decides where they go in the sentence.
     */
    fun evtKirim(productName: String, qty: Int, stock: Int): String
    val existingTitle: String
    val expenseTitle: String
    val freeCount: String
    val fullName: String
    val game: String
    val gameRevenue: String
    val helpTitle: String
    val historyEmpty: String
    val welcomeTitle: String
    val homeWelcomeSubtitle: String
    val hourlyRate: String
    val hoursShort: String
    val importLabel: String
    val lampOffFailed: String
    val lampOnFailed: String
    val language: String
    val lapMarked: String
    /**
     * n is inserted by the catalogue, which also handles any ordinal form its language needs.
     */
    fun lapNth(n: Int): String
    val lapTitle: String
    /**
     * The clock text is formatted before the call, so the catalogue never sees a time value.
     */
    fun lastSyncedAt(clock: String): String
    val leftSuffix: String
    val licenseStaleBody: String
    val licenseStaleTitle: String
    val load_more: String
    val manualSessionHint: String
    val manualSessionTitle: String
    val minutesShort: String
    val modeStock: String
    val moneyFormatTitle: String
    val moneyLimit: String
    /**
     * Both month functions take the month as an Int and return the name from the catalogue's own
     * wording. Any check of the allowed range belongs to the implementing objects.
     */
    fun monthName(month: Int): String
    fun monthShort(month: Int): String
    val msgCategoryNotEmpty: String
    val msgDeleted: String
    val msgDiscountApplied: String
    val msgLimitApproaching: String
    val msgLimitOver: String
    val msgOutOfStock: String
    val msgPaymentAccepted: String
    val msgPowerOff: String
    val msgPowerOn: String
    val msgProductHasStock: String
    val msgProductInUse: String
    val msgRecipientLimit: String
    val msgReminderSet: String
    val msgRestocked: String
    val msgSaved: String
    val msgSessionStarted: String
    val msgSold: String
    val msgStationAdded: String
    val msgStationBusy: String
    val msgSubExpired: String
    val msgSubLimit: String
    val nameLabel: String
    val navBar: String
    val navDashboard: String
    val navReports: String
    val navSettings: String
    val navStations: String
    val networkError: String
    val newTypeTitle: String
    val next: String
    val noInternetTitle: String
    val noNotifications: String
    val notificationsTitle: String
    /**
     * The station name is embedded in the notification text. notifOverLine below takes the same
     * argument.
     */
    fun notifLimitApproaching(stationName: String): String
    val notifLiveAlerts: String
    fun notifOverLine(stationName: String): String
    val notifSourceApp: String
    val notifSourceServer: String
    val obDone: String
    val obNext: String
    val observerExplain: String
    val observerMode: String
    val obSkip: String
    val obTourMenu: String
    val occupancy: String
    val ok: String
    /**
     * Like the other functions that take a count, this one lets the catalogue pick word forms for
     * the number.
     */
    fun openForDays(days: Int): String
    val openNow: String
    fun openStationsMove(count: Int): String
    val outOfStock: String
    val payCard: String
    val payCash: String
    val paymentHistory: String
    val paySrcApple: String
    val paySrcAuto: String
    val paySrcClick: String
    val paySrcManual: String
    val payStatusCanceled: String
    val payStatusCreated: String
    val payStatusPaid: String
    val payTransfer: String
    val payType: String
    /**
     * The count is the only input, so the warning text changes with the number passed and not with
     * any other state.
     */
    fun pendingOpsWarning(count: Int): String
    val perHour: String
    val pieces: String
    val pinErrInUse: String
    val pinErrLocked: String
    val pinErrRejected: String
    val pinErrServer: String
    val pinFailed: String
    val pinRemovedToast: String
    /**
     * The address arrives already masked, and the catalogue inserts it as given. pinResetInfoTg
     * below does the same with the handle.
     */
    fun pinResetInfoEmail(maskedEmail: String): String
    fun pinResetInfoTg(handle: String): String
    val pinSavedToast: String
    /**
     * The number of seconds to wait is supplied on every call. Any countdown happens in the
     * caller, which calls this again with each new value.
     */
    fun pinWait(seconds: Int): String
    /**
     * Returns text for a plan of the given number of days, alongside the fixed labels
     * planLifetime, planMonthly and planYearly.
     */
    fun planDays(days: Int): String
    val planLifetime: String
    val planMonthly: String
    val planYearly: String
    val printerAvailable: String
    val printerEnableBt: String
    val printerGrantPerm: String
    val printerNoneFound: String
    val printerPaired: String
    val printerPairing: String
    val printerScanning: String
    val printerSelect: String
    val printFailed: String
    val privacyTitle: String
    val productsTitle: String
    val productsWord: String
    val profit: String
    val qtyLabel: String
    val rangeAll: String
    val rangeCustom: String
    val rangeMonth: String
    val rangeToday: String
    val rangeWeek: String
    val rcpBar: String
    val rcpDiscount: String
    val rcpDuration: String
    val rcpEnd: String
    val rcpGameCost: String
    val rcpPay: String
    val rcpStart: String
    val rcpStation: String
    val rcpTotal: String
    val removePin: String
    val rentalNewItem: String
    val rentalTitle: String
    val rentalUnavailable: String
    val reportSent: String
    val reservationCancelBody: String
    val reservationCancelTitle: String
    val reservationColCustomer: String
    val reservationColStatus: String
    val reservationColTime: String
    /**
     * reservationCount and reservationUpcoming both take an Int count and leave its wording,
     * plural forms included, to the catalogue.
     */
    fun reservationCount(n: Int): String
    val reservationEmpty: String
    val reservationEmptyStation: String
    val reservationHistoryEmpty: String
    val reservationHistoryTitle: String
    val reservationLegendNow: String
    val reservationLoadMore: String
    val reservationNeedInternet: String
    val reservationNew: String
    val reservationNoneToday: String
    val reservationOther: String
    /**
     * These three members use snake_case names while the rest use camelCase. Implementing objects
     * must override them under exactly these names.
     */
    val reservations_empty_text: String
    val reservations_empty_title: String
    val reservations_title_active: String
    val reservationStation: String
    val reservationStatusActive: String
    val reservationStatusArrived: String
    val reservationStatusNoShow: String
    val reservationsTitle: String
    val reservationToday: String
    fun reservationUpcoming(n: Int): String
    val reservationViewGraph: String
    val reservationViewList: String
    val reservationVip: String
    val resetWord: String
    val retry: String
    val rotateWord: String
    val save: String
    val securityTitle: String
    /**
     * Unlike most count parameters here, minutes is a Long, so Int values must be converted before
     * the call.
     */
    fun seenAgo(minutes: Long): String
    val sellPriceLabel: String
    val sessionsCount: String
    val setStockTitle: String
    val shiftBlockedBody: String
    val shiftCashLeftTitle: String
    val shiftClosedBody: String
    val shiftClosedTitle: String
    val shiftDurationLabel: String
    val shiftExpenseTotal: String
    val shiftIncomeTotal: String
    val shiftMustStart: String
    val shiftOpen: String
    val shiftOpenedMsg: String
    val shiftReportTitle: String
    val smartControlTitle: String
    val staffTitle: String
    val start: String
    /**
     * n is the number inserted into the add label.
     */
    fun starterAdd(n: Int): String
    val starterChips: String
    val starterCoffee: String
    val starterDrinks: String
    val starterFood: String
    val starterHint: String
    val starterHotDog: String
    val starterHotDrinks: String
    val starterLemonTea: String
    val starterSandwich: String
    val starterTea: String
    val starterTitle: String
    val starterWater: String
    val startTimeLabel: String
    val startWork: String
    val stateApproaching: String
    val stateFree: String
    val stateOver: String
    val statePaused: String
    val stateRunning: String
    val stationsEmptyTitle: String
    val stillRunningHint: String
    val stockFill: String
    val stockPin: String
    val stockPinCantSave: String
    val stockPinCodeSentBody: String
    val stockPinCodeSentEmail: String
    /**
     * Variant of stockPinCodeSentEmail that also embeds an already-masked address.
     */
    fun stockPinCodeSentEmailTo(maskedEmail: String): String
    val stockPinConfirm: String
    val stockPinCurrent: String
    val stockPinEnter: String
    val stockPinFailed: String
    val stockPinForgot: String
    val stockPinKeepHint: String
    val stockPinMismatch: String
    val stockPinMustBe6: String
    val stockPinNew: String
    val stockPinOpen: String
    val stockPinRemoveBtn: String
    val stockPinRepeat: String
    val stockPinResetInfo: String
    val stockPinRow: String
    val stockPinSend: String
    val stockPinSetBody: String
    val stockPinSettingsTitle: String
    val stockPinShort: String
    val stockPinTitle: String
    val stockPinVerifyBody: String
    val stockPinWrong: String
    val subBlockedBody: String
    val subBlockedOk: String
    val subBlockedTitle: String
    /**
     * subEndingBody and trialEndingBody both take the number of remaining days as an Int.
     */
    fun subEndingBody(days: Int): String
    val subEndingTitle: String
    val subExpiredBody: String
    val subExpiredTitle: String
    val subscription: String
    val syncAllDone: String
    val syncDiscardAll: String
    val syncDontClose: String
    val syncing: String
    val syncLast: String
    val syncNever: String
    val syncNowBtn: String
    val syncOffline: String
    /**
     * syncPending takes a Long while syncRejected takes an Int, so callers pass different numeric
     * types for the two counts.
     */
    fun syncPending(n: Long): String
    fun syncRejected(n: Int): String
    val syncRejectedHint: String
    val syncRejectedList: String
    val syncRetryAll: String
    val syncSecBar: String
    val syncSecReports: String
    val syncSecStations: String
    /**
     * Both values are inserted as given. The catalogue does not check that done is less than or
     * equal to total.
     */
    fun syncSent(done: Int, total: Int): String
    /**
     * n is the number of further entries the label refers to.
     */
    fun syncShowMore(n: Int): String
    val syncTitle: String
    val takeControl: String
    val takeControlCancel: String
    val takeControlConfirm: String
    val takeControlTitle: String
    val tariffTitle: String
    val theme: String
    val tierClassic: String
    val tierLux: String
    val tierXona: String
    val tierZal: String
    val timeLimit: String
    val today: String
    val todayWord: String
    val topSoldTitle: String
    val topStationsTitle: String
    val total: String
    val tourBack: String
    val tourBar: String
    val tourDone: String
    val tourDoneBody: String
    val tourDoneTitle: String
    val tourHome: String
    val tourNext: String
    val tourReports: String
    val tourSettings: String
    val tourSkip: String
    val tourTables: String
    val transferDone: String
    val transferSegments: String
    fun trialEndingBody(days: Int): String
    val tuyaAccessIdLabel: String
    val tuyaBackStep: String
    val tuyaBind: String
    val tuyaCopied: String
    val tuyaCopyLink: String
    val tuyaDeviceLabel: String
    /**
     * Takes two separate counts, a total and an online figure. The catalogue decides how they are
     * combined into one line.
     */
    fun tuyaDevicesCount(total: Int, online: Int): String
    val tuyaDevicesSection: String
    val tuyaDone: String
    val tuyaEmptyTitle: String
    val tuyaErrNoId: String
    val tuyaErrNoRegion: String
    val tuyaErrNoSecret: String
    val tuyaFixStep: String
    val tuyaHasOtherDevice: String
    val tuyaLinkedSection: String
    val tuyaLoadFailed: String
    val tuyaNoDevices: String
    val tuyaOffline: String
    val tuyaOnComputer: String
    val tuyaOnline: String
    val tuyaRefresh: String
    /**
     * These members form numbered groups, each with a B and a T member. Groups S2, S3, S4 and S6
     * also have a Link member; S0, S1 and S5 do not.
     */
    val tuyaS0B: String
    val tuyaS0T: String
    val tuyaS1B: String
    val tuyaS1T: String
    val tuyaS2B: String
    val tuyaS2Link: String
    val tuyaS2T: String
    val tuyaS3B: String
    val tuyaS3Link: String
    val tuyaS3T: String
    val tuyaS4B: String
    val tuyaS4Link: String
    val tuyaS4T: String
    val tuyaS5B: String
    val tuyaS5T: String
    val tuyaS6B: String
    val tuyaS6Link: String
    val tuyaS6T: String
    val tuyaSavedMsg: String
    val tuyaSearchDevices: String
    val tuyaSecretLabel: String
    /**
     * tuyaSectionLinked and tuyaSectionUnassigned each embed one count in a section heading.
     */
    fun tuyaSectionLinked(n: Int): String
    fun tuyaSectionUnassigned(n: Int): String
    val tuyaSetupTitle: String
    val tuyaShareLink: String
    val tuyaStateOff: String
    val tuyaStateOn: String
    /**
     * Takes the current step and the total as integers and lets the catalogue word the position.
     */
    fun tuyaStepOf(step: Int, total: Int): String
    val tuyaToggleFailed: String
    val tuyaUnlink: String
    val tuyaVerify: String
    val tuyaVerifying: String
    /**
     * The device count is inserted into the success text.
     */
    fun tuyaVerifyOk(deviceCount: Int): String
    val tuyaVideoGuide: String
    val typeAirHockey: String
    val typeBilliard: String
    val typeBoardGames: String
    val typeComputer: String
    val typeDarts: String
    val typeFoosball: String
    val typeKaraoke: String
    val typeNameHint: String
    val typeNamePlaceholder: String
    val typePingPong: String
    val typePlaystation: String
    val typeVr: String
    val unitHour: String
    val unitMinShort: String
    val unitPiece: String
    /**
     * The version is passed as a String and inserted unchanged. The same holds for
     * updateRequiredBody and upToDate.
     */
    fun updateBody(version: String): String
    val updateCheckFailed: String
    /**
     * The percentage is inserted as given. Keeping it within a sensible range is the caller's job.
     */
    fun updateDownloading(percent: Int): String
    val updateInstalling: String
    val updateLater: String
    val updateNow: String
    fun updateRequiredBody(version: String): String
    val updateRequiredTitle: String
    val updateSelfFailed: String
    val updateTitle: String
    fun upToDate(version: String): String
    val viewFokus: String
    val viewTiles: String
    val voidedLabel: String
    /**
     * Takes an Int named isoDay and returns that day's name from the catalogue.
     */
    fun weekdayName(isoDay: Int): String
    val welcomeConnectPrompt: String
    val yesterday: String
    /**
     * From here to the end the members are not kept in alphabetical order, so a new member cannot
     * be placed by sorting.
     */
    val signInWith: String
    val staffMode: String
    val waitingTelegram: String
    val openTelegram: String
    val waitingBrowser: String
    val signInFailed: String
    val joinTitle: String
    val joinHint: String
    val join: String
    val yourName: String
    val logOut: String
    val logOutBody: String
    val deleteAccount: String
    val deleteAccountBody: String
    val newInvite: String
    val invites: String
    val linkCode: String
    val linkBranch: String
    val clubName: String
    val testPrint: String
    val rcpFooter: String
    val rcpQrCaption: String
    /**
     * The billing texts that start here are fixed labels. Only billingError below takes an
     * argument.
     */
    val billingPlans: String
    val currentPlan: String
    val trial: String
    val noPlan: String
    val daysLeft: String
    val stationsWord: String
    val perMonth: String
    val oneTime: String
    val promoCode: String
    val applyPromo: String
    val promoRefused: String
    val bonusDays: String
    val continueLabel: String
    val cancelSubscription: String
    val restorePurchases: String
    val autopayOn: String
    val autopayOff: String
    val payOnline: String
    val pay: String
    val openingPayPage: String
    val waitingPayment: String
    val openPayPage: String
    val cancelOrder: String
    val priceChanged: String
    val payFailed: String
    /**
     * The card texts that follow are all fixed strings with no embedded values.
     */
    val cards: String
    val addCard: String
    val cardNumber: String
    val cardExpire: String
    val codeSentTo: String
    val smsCode: String
    val resend: String
    val firstCharge: String
    val chargedOn: String
    val enableAutopay: String
    val chargePending: String
    val makeAutopay: String
    /**
     * deleteCardTitle is the last fixed label. Only the two error functions follow it, and they
     * select text by code.
     */
    val deleteCardTitle: String
    /** Reason a join code was refused, by the server's error code. */
    fun joinError(code: String): String
    /** Reason a billing request was refused, by its error code. */
    fun billingError(code: String): String
}

/** Lower-case alias of [LocalStrings], as some screens read it. */
@get:JvmName("getLocalStringsAlias")
val localStrings: ProvidableCompositionLocal<Strings> = LocalStrings
