/*
 * Defines the database object for the club app: a TimeClubDb implementation that hands out one
 * query object per table, all built on the same SqlDriver, plus a Schema that can build the
 * database from scratch or upgrade it from an older version. A new database goes through create,
 * which writes the version 33 layout in one pass. An existing database goes through migrate, which
 * splits the upgrade around any AfterVersion callbacks. migrateInternal then runs the numbered
 * steps in ascending order, and each step k turns a version-k database into a version k+1 one. A
 * change to the layout therefore needs a matching edit in both create and the step list.
 */
package uz.clubtime.db.composeApp

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import uz.clubtime.db.BarCategoryEntityQueries
import uz.clubtime.db.DebtEntryEntityQueries
import uz.clubtime.db.DebtorEntityQueries
import uz.clubtime.db.ExpenseEntityQueries
import uz.clubtime.db.NotificationEntityQueries
import uz.clubtime.db.PendingOpQueries
import uz.clubtime.db.ProductEntityQueries
import uz.clubtime.db.RejectedOpQueries
import uz.clubtime.db.RentalItemEntityQueries
import uz.clubtime.db.SaleEntityQueries
import uz.clubtime.db.SessionLogEntityQueries
import uz.clubtime.db.StationDesignEntityQueries
import uz.clubtime.db.StationEntityQueries
import uz.clubtime.db.StationTypeEntityQueries
import uz.clubtime.db.StockBatchEntityQueries
import uz.clubtime.db.TimeClubDb
import uz.clubtime.db.WorkShiftEntityQueries

/**
 * Implements TimeClubDb on top of TransacterImpl, so the inherited transaction helpers and every
 * query object below work through the single driver given to the constructor; the class keeps no
 * other state of its own.
 */
internal class TimeClubDbImpl(driver: SqlDriver) : TransacterImpl(driver), TimeClubDb {
  /**
   * Query objects are created eagerly, one per table, when this object is built; each receives the
   * same driver, so reads and writes through any of them reach the one underlying database.
   */
  override val barCategoryEntityQueries: BarCategoryEntityQueries = BarCategoryEntityQueries(
        driver)

  override val debtEntryEntityQueries: DebtEntryEntityQueries = DebtEntryEntityQueries(driver)

  override val debtorEntityQueries: DebtorEntityQueries = DebtorEntityQueries(driver)

  override val expenseEntityQueries: ExpenseEntityQueries = ExpenseEntityQueries(driver)

  override val notificationEntityQueries: NotificationEntityQueries = NotificationEntityQueries(
        driver)

  override val pendingOpQueries: PendingOpQueries = PendingOpQueries(driver)

  override val productEntityQueries: ProductEntityQueries = ProductEntityQueries(driver)

  override val rejectedOpQueries: RejectedOpQueries = RejectedOpQueries(driver)

  override val rentalItemEntityQueries: RentalItemEntityQueries = RentalItemEntityQueries(driver)

  override val saleEntityQueries: SaleEntityQueries = SaleEntityQueries(driver)

  override val sessionLogEntityQueries: SessionLogEntityQueries = SessionLogEntityQueries(driver)

  override val stationDesignEntityQueries: StationDesignEntityQueries =
      StationDesignEntityQueries(driver)

  override val stationEntityQueries: StationEntityQueries = StationEntityQueries(driver)

  override val stationTypeEntityQueries: StationTypeEntityQueries = StationTypeEntityQueries(driver)

  override val stockBatchEntityQueries: StockBatchEntityQueries = StockBatchEntityQueries(driver)

  override val workShiftEntityQueries: WorkShiftEntityQueries = WorkShiftEntityQueries(driver)

  /**
   * Describes the layout to the driver, which compares version with the stored version to choose
   * between create and migrate. Raising version requires a new `oldVersion <= N && newVersion > N`
   * block in migrateInternal for the previous number N, and the same change written into create.
   */
  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // The last step in migrateInternal is 32, which lifts a version-32 database to 33, so this
    // number and that step list must move together.
    override val version: Long
      get() = 33

    // Builds every table at its latest shape directly, without replaying the migration steps. Each
    // statement runs with no cache identifier and zero bound parameters. trimMargin strips each
    // line up to its `|` before the text reaches the driver. The `--` remarks left inside the SQL
    // are SQL comments that SQLite skips, so they do not affect the tables.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // The sort column defaults to 0, so category rows inserted without it share that value.
      driver.execute(null, """
          |CREATE TABLE BarCategoryEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    icon TEXT NOT NULL,
          |    sort INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Entries link to a debtor only through the text debtorId, with no foreign key declared.
      // Every column except id, debtorId and ts has a default, so an insert may leave the others
      // out.
      driver.execute(null, """
          |CREATE TABLE DebtEntryEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    debtorId TEXT NOT NULL,
          |    ts INTEGER NOT NULL,                    -- epoch seconds
          |    kind TEXT NOT NULL DEFAULT 'DEBT',      -- DEBT | PAYMENT
          |    amount INTEGER NOT NULL DEFAULT 0,
          |    payMethod TEXT NOT NULL DEFAULT 'CASH', -- CASH | CARD | TRANSFER
          |    note TEXT NOT NULL DEFAULT '',
          |    refId TEXT NOT NULL DEFAULT '',         -- the closed session or bar receipt
          |    shiftId TEXT NOT NULL DEFAULT '',
          |    createdBy TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // ts has no default and must be supplied on every insert, while phone, note and createdBy
      // fall back to empty strings.
      driver.execute(null, """
          |CREATE TABLE DebtorEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    phone TEXT NOT NULL DEFAULT '',
          |    note TEXT NOT NULL DEFAULT '',
          |    ts INTEGER NOT NULL,                    -- created, epoch seconds
          |    createdBy TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // payMethod uses the same three values listed for payments elsewhere in this schema, with
      // CASH as the default. The ts column is indexed further down for time-range reads.
      driver.execute(null, """
          |CREATE TABLE ExpenseEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    ts INTEGER NOT NULL,                    -- epoch soniya
          |    amount INTEGER NOT NULL DEFAULT 0,
          |    category TEXT NOT NULL DEFAULT 'OTHER', -- OWNER_DRAW | PURCHASE | SALARY | RENT | REPAIR | OTHER
          |    -- Tushum bilan BIR XIL ro'yxat: aks holda naqd/karta qoldig'ini ayirib bo'lmasdi.
          |    payMethod TEXT NOT NULL DEFAULT 'CASH', -- CASH | CARD | TRANSFER
          |    note TEXT NOT NULL DEFAULT '',
          |    shiftId TEXT NOT NULL DEFAULT '',
          |    createdBy TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // refId is the only nullable column; isRead is stored as an INTEGER that starts at 0 for
      // each new row.
      driver.execute(null, """
          |CREATE TABLE NotificationEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    ts INTEGER NOT NULL,           -- epoch seconds
          |    source TEXT NOT NULL,          -- APP | SERVER
          |    kind TEXT NOT NULL,            -- LIMIT_APPROACHING | LIMIT_OVER | LONG_SESSION | AUTO_STOP | INFO
          |    title TEXT NOT NULL,
          |    body TEXT NOT NULL,
          |    refId TEXT,                    -- stationId — bosilganda fokusga deep-link
          |    isRead INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT makes SQLite hand out ids that keep rising and are never reused, even after
      // rows are deleted, so ordering by id follows insertion order. uid and attempts default to
      // '' and 0, which is also what rows that predate steps 19 and 25 receive.
      driver.execute(null, """
          |CREATE TABLE PendingOp (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    type TEXT NOT NULL,
          |    payload TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    -- Bir martalik kalit: amal qayta yuborilsa server uni IKKINCHI marta qo'llamaydi.
          |    -- Bo'sh — migratsiyagacha navbatda turgan eski qatorlar (sarlavhasiz ketadi).
          |    uid TEXT NOT NULL DEFAULT '',
          |    -- Ketma-ket muvaffaqiyatsiz (5xx / kutilmagan istisno) urinishlar. BAZADA turadi:
          |    -- xotirada bo'lganida ilova qayta ochilishi hisobni nolga qaytarib, doim yiqiladigan
          |    -- amal navbatni abadiy qotirib qo'yishi mumkin edi.
          |    attempts INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // No column here has a default, so every insert must give all eight values; step 7 seeded
      // the first StockBatchEntity rows from the stock column.
      driver.execute(null, """
          |CREATE TABLE ProductEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    category TEXT NOT NULL,
          |    sellPrice INTEGER NOT NULL,
          |    costPrice INTEGER NOT NULL,
          |    unit TEXT NOT NULL,
          |    unitValue REAL NOT NULL,
          |    stock INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Repeats PendingOp's type, payload and createdAt, adds rejectedAt, reason and a nullable
      // httpCode, and also uses an AUTOINCREMENT id.
      driver.execute(null, """
          |CREATE TABLE RejectedOp (
          |    id INTEGER PRIMARY KEY AUTOINCREMENT,
          |    type TEXT NOT NULL,
          |    payload TEXT NOT NULL,
          |    createdAt INTEGER NOT NULL,
          |    rejectedAt INTEGER NOT NULL,
          |    reason TEXT NOT NULL,
          |    httpCode INTEGER,
          |    -- Amalning ASL idempotentlik kaliti. "Qayta yuborish" aynan shu kalit bilan navbatga
          |    -- qaytaradi — server uni o'sha amalning takrori deb taniydi va ikki marta qo'llamaydi.
          |    -- Bo'sh — migratsiyagacha yozilgan eski qatorlar (retry'da yangi kalit oladi).
          |    uid TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // With these defaults an insert that names only id and name yields one active item of kind
      // OTHER with rateHourly 0.
      driver.execute(null, """
          |CREATE TABLE RentalItemEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    kind TEXT NOT NULL DEFAULT 'OTHER',   -- CUE | RACKET | BALL | GEAR | OTHER
          |    rateHourly INTEGER NOT NULL DEFAULT 0,
          |    quantity INTEGER NOT NULL DEFAULT 1,
          |    isActive INTEGER NOT NULL DEFAULT 1
          |)
          """.trimMargin(), 0)
      // refId, name, payMethod, receiptId, productName and stationCategory are nullable. Rows
      // upgraded through steps 11, 15 and 16 hold NULL in the columns those steps add, so readers
      // must handle NULL in each of them.
      driver.execute(null, """
          |CREATE TABLE SaleEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    ts INTEGER NOT NULL,           -- epoch seconds
          |    kind TEXT NOT NULL,            -- GAME | BAR
          |    refId TEXT,                    -- stationId (GAME) / productId (BAR)
          |    name TEXT,                     -- station name snapshot (GAME); null for BAR
          |    amount INTEGER NOT NULL,
          |    qty INTEGER NOT NULL DEFAULT 0,
          |    cost INTEGER NOT NULL DEFAULT 0, -- FIFO cost of goods sold (BAR lines)
          |    payMethod TEXT,                -- CASH | CARD | TRANSFER (chek darajasida; eski qatorlarda NULL)
          |    receiptId TEXT,                -- bitta checkout qatorlarini bog'laydigan chek IDsi (eskilarda NULL)
          |    -- Mahsulot nomi SNAPSHOT (BAR qatorlari): mahsulot keyin o'chirilsa/nomi o'zgarsa ham tarix
          |    -- buzilmaydi. Eski qatorlarda NULL — u holda joriy katalogdan izlanadi.
          |    productName TEXT,
          |    -- Stol KATEGORIYASI snapshot (GAME/stolga biriktirilgan BAR): stol o'chirilsa ham tushum
          |    -- katalog kesimida o'z joyida qoladi.
          |    stationCategory TEXT
          |)
          """.trimMargin(), 0)
      // Money for one logged session is split across timeCharge, barTotal, rentalTotal and
      // discount. The three JSON columns default to the text '[]', so a row that omits them holds
      // a parseable empty array rather than NULL.
      driver.execute(null, """
          |CREATE TABLE SessionLogEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    stationId TEXT NOT NULL,
          |    stationName TEXT NOT NULL,
          |    category TEXT NOT NULL,
          |    stationType TEXT NOT NULL,     -- StationType.name
          |    startedAt INTEGER NOT NULL,    -- epoch seconds
          |    endedAt INTEGER NOT NULL,      -- epoch seconds
          |    durationSec INTEGER NOT NULL,  -- faol o'tirilgan vaqt (pauzalarsiz)
          |    pausedSec INTEGER NOT NULL DEFAULT 0,
          |    plan TEXT NOT NULL,            -- HOURLY | VIP
          |    rate INTEGER NOT NULL,         -- qo'llangan soatlik stavka snapshot
          |    timeCharge INTEGER NOT NULL,   -- chegirmadan KEYINGI o'yin summasi
          |    barTotal INTEGER NOT NULL DEFAULT 0,
          |    discount INTEGER NOT NULL DEFAULT 0,
          |    payMethod TEXT NOT NULL,       -- CASH | CARD | TRANSFER
          |    -- XATO ochilgan va bekor qilingan seans. Tarixda ko'rinadi, hisobga kirmaydi.
          |    voided INTEGER NOT NULL DEFAULT 0,
          |    -- Vaqti QO'LDA kiritilgan seans (ochilishi yoki yopilishi yozilmay qolgan).
          |    manual INTEGER NOT NULL DEFAULT 0,
          |    -- Yozuv HAQIQATDA qachon yaratilgani (epoch soniya). NULL — eski yozuvlar.
          |    recordedAt INTEGER,
          |    -- Seansning klient UUID'i (server `sessions.client_uid` bilan bir xil). '' — eski yozuvlar.
          |    sessionUid TEXT NOT NULL DEFAULT '',
          |    -- Ijara (soatlik jihoz) puli — chekda alohida qator.
          |    rentalTotal INTEGER NOT NULL DEFAULT 0,
          |    -- Partiyalar va stol bo'laklari: chekni TARIXDAN qayta chiqarganda ham to'liq chiqsin.
          |    lapsJson TEXT NOT NULL DEFAULT '[]',
          |    segmentsJson TEXT NOT NULL DEFAULT '[]',
          |    -- Ijara QATORLARI: qaysi jihoz, nechta, qancha turgan va qanchaga tushgan. Jami summa
          |    -- (`rentalTotal`) nima uchun ekanini faqat shu ro'yxat tushuntiradi (2026-09-09).
          |    rentalsJson TEXT NOT NULL DEFAULT '[]'
          |)
          """.trimMargin(), 0)
      // The code, colour and art fields are NOT NULL with no defaults, so every design row must
      // carry them; only sort falls back to 0.
      driver.execute(null, """
          |CREATE TABLE StationDesignEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    -- Barqaror matnli kalit ("billiard_green") — id o'zgarsa ham taniladi.
          |    code TEXT NOT NULL,
          |    name TEXT NOT NULL,
          |    -- Qaysi o'yin turiga tegishli. Dizaynni tanlash TURNI ham tanlaydi.
          |    type TEXT NOT NULL,
          |    -- Gradient va urg'u ranglari, "#RRGGBB".
          |    colorFrom TEXT NOT NULL,
          |    colorTo TEXT NOT NULL,
          |    accent TEXT NOT NULL,
          |    -- Chizma kaliti. Ilova tanimasa turining tayanch rasmiga tushadi.
          |    art TEXT NOT NULL,
          |    sort INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Catalogue fields and the open-session fields share one row. Fields such as plan,
      // startedAt, pausedAt and the cap columns may be NULL. The counters default to 0 and each
      // JSON list column defaults to '[]'.
      driver.execute(null, """
          |CREATE TABLE StationEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    name TEXT NOT NULL,
          |    type TEXT NOT NULL,
          |    rateHourly INTEGER NOT NULL,
          |    rateVip INTEGER,
          |    state TEXT NOT NULL,
          |    plan TEXT,
          |    startedAt INTEGER,
          |    pausedSeconds INTEGER NOT NULL DEFAULT 0,
          |    pausedAt INTEGER,
          |    capType TEXT,
          |    capAmount INTEGER,
          |    capUntilClock TEXT,
          |    capLead INTEGER NOT NULL DEFAULT 5,
          |    barTabJson TEXT NOT NULL DEFAULT '[]',
          |    discount INTEGER NOT NULL DEFAULT 0,
          |    carriedCharge INTEGER NOT NULL DEFAULT 0,
          |    rateChangedAt INTEGER,
          |    pausedAtChange INTEGER NOT NULL DEFAULT 0,
          |    category TEXT NOT NULL DEFAULT '',
          |    -- Turga BARQAROR bog'lanish (StationTypeEntity.id). Tur qayta nomlansa o'zgarmaydi.
          |    categoryId TEXT NOT NULL DEFAULT '',
          |    tuyaDeviceId TEXT,
          |    -- Ochiq seansning boshlanish vaqti QO'LDA tanlanganmi. Checkout paytida jurnalga o'tadi.
          |    timeEdited INTEGER NOT NULL DEFAULT 0,
          |    -- Ochiq seansning KLIENT UUID'i (local-first). Bo'sh — seans yo'q yoki eski yozuv.
          |    sessionUid TEXT NOT NULL DEFAULT '',
          |    -- Seansga berilgan IJARA jihozlari (soatlik). barTabJson bilan bir xil naqsh: bola jadval
          |    -- o'rniga JSON massiv.
          |    rentalsJson TEXT NOT NULL DEFAULT '[]',
          |    -- PARTIYA nuqtalari (o'yin raundlari) — pulga ta'sir qilmaydi, chek va yakuniy hisobda
          |    -- ro'yxat bo'lib chiqadi.
          |    lapsJson TEXT NOT NULL DEFAULT '[]',
          |    -- Seans KO'CHIRILGAN stollar bo'laklari: zalda boshlab VIPga o'tganda har bo'lak o'z
          |    -- tarifi bilan yoziladi (pul carriedCharge orqali muzlatiladi, bu esa yozuv/chek uchun).
          |    segmentsJson TEXT NOT NULL DEFAULT '[]',
          |    -- VAQTGA BOG'LIQ tariflar (2026-09-07): «ish kunlari 5, dam olishda 7». Bo'sh massiv —
          |    -- har doim rateHourly. Bu KATALOG maydoni: updateMeta ham uni yangilaydi.
          |    tariffsJson TEXT NOT NULL DEFAULT '[]',
          |    -- PAUZA oraliqlari: jami soniya yetmaydi — tarif kun bo'yicha o'zgarsa, pauza QAYSI
          |    -- vaqtda bo'lgani pulga ta'sir qiladi (2026-09-09).
          |    pausesJson TEXT NOT NULL DEFAULT '[]'
          |)
          """.trimMargin(), 0)
      // Keyed by name, not by id. id defaults to '' and has no unique constraint, so many rows can
      // share the empty id, and changing a type's name changes its primary key.
      driver.execute(null, """
          |CREATE TABLE StationTypeEntity (
          |    -- Lokal kalit. Serverda esa kalit `id` — pastga qarang.
          |    name TEXT NOT NULL PRIMARY KEY,
          |    type TEXT NOT NULL,
          |    rateHourly INTEGER NOT NULL,
          |    sort INTEGER NOT NULL DEFAULT 0,
          |    -- SERVER id'si — turning BARQAROR kimligi. Nomni tahrirlash shu id bo'yicha UPDATE
          |    -- bo'ladi, ya'ni "yangisini yarat + eskisini o'chir" jufti (va undan chiqadigan
          |    -- ikkilangan tur) butunlay yo'qoladi. Bo'sh — id hali serverdan olinmagan.
          |    id TEXT NOT NULL DEFAULT '',
          |    -- Tanlangan KO'RINISH (StationDesignEntity.id). Bo'sh — hali tanlanmagan (eski tur yoki
          |    -- eski APK yaratgan): bunda ilova turiga mos tayanch ko'rinishga tushadi.
          |    designId TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // One row per stock batch, each with its own qty, costPrice and sellPrice; productId refers
      // to a product by value only.
      driver.execute(null, """
          |CREATE TABLE StockBatchEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    productId TEXT NOT NULL,
          |    qty INTEGER NOT NULL,
          |    costPrice INTEGER NOT NULL,
          |    sellPrice INTEGER NOT NULL DEFAULT 0,
          |    ts INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Every money column defaults to 0. cash, card and transfer split takings by payment method,
      // the expense columns split outflows the same way, and the debt columns split only into cash
      // and cashless.
      driver.execute(null, """
          |CREATE TABLE WorkShiftEntity (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    startedAt INTEGER NOT NULL,   -- epoch seconds
          |    endedAt INTEGER NOT NULL,     -- epoch seconds
          |    gameTotal INTEGER NOT NULL DEFAULT 0,
          |    barTotal INTEGER NOT NULL DEFAULT 0,
          |    total INTEGER NOT NULL DEFAULT 0,
          |    sessions INTEGER NOT NULL DEFAULT 0,
          |    cash INTEGER NOT NULL DEFAULT 0,
          |    card INTEGER NOT NULL DEFAULT 0,
          |    transfer INTEGER NOT NULL DEFAULT 0,
          |    -- Smena ichidagi XARAJAT: usiz smena yakunidagi "kassada qancha bor" raqami haqiqiy
          |    -- sanoq bilan mos kelmasdi (2026-09-07).
          |    expenseTotal INTEGER NOT NULL DEFAULT 0,
          |    expenseCash INTEGER NOT NULL DEFAULT 0,
          |    expenseCard INTEGER NOT NULL DEFAULT 0,
          |    expenseTransfer INTEGER NOT NULL DEFAULT 0,
          |    -- Ijara tushumi (o'yin/bar bilan bir qatorda).
          |    rentalTotal INTEGER NOT NULL DEFAULT 0,
          |    -- Debts in the shift (2026-10-28): the cash count is cash - expenseCash - debtGivenCash
          |    -- + debtRepaidCash.
          |    debtGivenCash INTEGER NOT NULL DEFAULT 0,
          |    debtGivenCashless INTEGER NOT NULL DEFAULT 0,
          |    debtRepaidCash INTEGER NOT NULL DEFAULT 0,
          |    debtRepaidCashless INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // A composite index on (debtorId, ts) lets SQLite find one debtor's entries and return them
      // in time order without a full scan or a separate sort.
      driver.execute(null, "CREATE INDEX idx_debt_entry_debtor ON DebtEntryEntity(debtorId, ts)", 0)
      // This single-column ts index, like the ones below it, supports range reads by time across
      // the whole table.
      driver.execute(null, "CREATE INDEX idx_debt_entry_ts ON DebtEntryEntity(ts)", 0)
      driver.execute(null, "CREATE INDEX idx_expense_ts ON ExpenseEntity(ts)", 0)
      driver.execute(null, "CREATE INDEX idx_notification_ts ON NotificationEntity(ts)", 0)
      // The session log is indexed on endedAt rather than startedAt, so time-window reads benefit
      // only when they filter on endedAt.
      driver.execute(null, "CREATE INDEX idx_sessionlog_ended ON SessionLogEntity(endedAt)", 0)
      driver.execute(null, "CREATE INDEX idx_workshift_ended ON WorkShiftEntity(endedAt)", 0)
      // Returns the synchronous unit result; create itself hands no value back.
      return QueryResult.Unit
    }

    // Runs each step k whose test `oldVersion <= k && newVersion > k` holds, in ascending k. For
    // example, oldVersion 20 and newVersion 25 run steps 20 to 24 and skip 1 to 19 and 25 to 32.
    // When oldVersion equals newVersion nothing runs. A statement that throws stops the method, so
    // the later steps do not run.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step 1. SQLite lets ALTER TABLE add a NOT NULL column only with a non-null default, and
      // every existing row receives that default, here discount 0.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null,
            "ALTER TABLE StationEntity ADD COLUMN discount INTEGER NOT NULL DEFAULT 0", 0)
      }
      // Step 2. A nullable column needs no default, so existing stations get NULL in pausedAt.
      if (oldVersion <= 2 && newVersion > 2) {
        driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN pausedAt INTEGER", 0)
      }
        // Step 3 creates SaleEntity with only its first seven columns. Steps 7, 11, 15 and 16
        // append cost, payMethod, receiptId, productName and stationCategory, ending in the same
        // column order that create lists.
        if (oldVersion <= 3 && newVersion > 3) {
            driver.execute(null, """
        |CREATE TABLE SaleEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    ts INTEGER NOT NULL,
        |    kind TEXT NOT NULL,
        |    refId TEXT,
        |    name TEXT,
        |    amount INTEGER NOT NULL,
        |    qty INTEGER NOT NULL DEFAULT 0
        |)
        """.trimMargin(), 0)
        }
        // Step 4 adds three station columns: carriedCharge and pausedAtChange start at 0, and
        // rateChangedAt starts at NULL for existing rows.
        if (oldVersion <= 4 && newVersion > 4) {
            driver.execute(null,
                "ALTER TABLE StationEntity ADD COLUMN carriedCharge INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN rateChangedAt INTEGER", 0)
            driver.execute(null,
                "ALTER TABLE StationEntity ADD COLUMN pausedAtChange INTEGER NOT NULL DEFAULT 0", 0)
        }
        // Step 5 gives existing stations an empty category, which step 17 skips when it seeds
        // station types.
        if (oldVersion <= 5 && newVersion > 5) {
            driver.execute(null,
                "ALTER TABLE StationEntity ADD COLUMN category TEXT NOT NULL DEFAULT ''", 0)
        }
        // Step 6 replaces the fixed uppercase product categories with rows in a new
        // BarCategoryEntity table, then points products at the new ids.
        if (oldVersion <= 6 && newVersion > 6) {
            driver.execute(null, """
        |CREATE TABLE BarCategoryEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    name TEXT NOT NULL,
        |    icon TEXT NOT NULL,
        |    sort INTEGER NOT NULL DEFAULT 0
        |)
        """.trimMargin(), 0)

            // INSERT OR REPLACE overwrites any row that already holds one of these five ids
            // instead of failing on the primary key.
            driver.execute(null, """
        |INSERT OR REPLACE INTO BarCategoryEntity(id, name, icon, sort) VALUES
        |    ('c_drink', 'Ichimliklar', 'drink', 0),
        |    ('c_snack', 'Gazaklar', 'snack', 1),
        |    ('c_sweet', 'Shirinliklar', 'sweet', 2),
        |    ('c_food', 'Fast-food', 'fastfood', 3),
        |    ('c_other', 'Boshqa', 'other', 4)
        """.trimMargin(), 0)

            // Each UPDATE maps one old code to a seeded id. Products whose category is none of
            // DRINK, SWEET, SNACK, TOBACCO or OTHER keep their value, and no product is moved to
            // c_food.
            driver.execute(null,
                "UPDATE ProductEntity SET category = 'c_drink' WHERE category = 'DRINK'", 0)
            driver.execute(null,
                "UPDATE ProductEntity SET category = 'c_sweet' WHERE category = 'SWEET'", 0)
            driver.execute(null,
                "UPDATE ProductEntity SET category = 'c_snack' WHERE category = 'SNACK'", 0)
            // TOBACCO and OTHER both fold into c_other, so after this step the two can no longer
            // be told apart.
            driver.execute(null,
                "UPDATE ProductEntity SET category = 'c_other' WHERE category IN ('TOBACCO', 'OTHER')", 0)
        }
        // Step 7 adds per-batch stock and turns each product's current stock into one opening
        // batch. For example, product 'p7' with stock 12 and costPrice 900 yields batch 'b0_p7'
        // with qty 12, costPrice 900 and ts 0. A product with stock 0 or below gets no batch.
        if (oldVersion <= 7 && newVersion > 7) {
            // The table is created without sellPrice; step 8 appends that column after ts.
            driver.execute(null, """
        |CREATE TABLE StockBatchEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    productId TEXT NOT NULL,
        |    qty INTEGER NOT NULL,
        |    costPrice INTEGER NOT NULL,
        |    ts INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
            // Eski mahsulotlar qoldig'i — bitta partiya sifatida, hozirgi tannarxida.
            driver.execute(null, """
        |INSERT INTO StockBatchEntity(id, productId, qty, costPrice, ts)
        |SELECT 'b0_' || id, id, stock, costPrice, 0 FROM ProductEntity WHERE stock > 0
        """.trimMargin(), 0)
            // Existing sales get cost 0, so sales recorded before this step carry no cost of
            // goods.
            driver.execute(null,
                "ALTER TABLE SaleEntity ADD COLUMN cost INTEGER NOT NULL DEFAULT 0", 0)
        }
        // Step 8. The correlated subquery copies sellPrice from the ProductEntity row whose id
        // equals the batch's productId, so batch 'b0_p7' takes p7's current sellPrice.
        if (oldVersion <= 8 && newVersion > 8) {
            driver.execute(null,
                "ALTER TABLE StockBatchEntity ADD COLUMN sellPrice INTEGER NOT NULL DEFAULT 0", 0)
            // Eski partiyalarga — mahsulotning joriy sotuv narxi.
            driver.execute(null,
                "UPDATE StockBatchEntity SET sellPrice = (SELECT sellPrice FROM ProductEntity WHERE ProductEntity.id = StockBatchEntity.productId)", 0)
        }
        // Step 9 adds indexes only; IF NOT EXISTS makes each statement do nothing when an index of
        // that name is already present.
        if (oldVersion <= 9 && newVersion > 9) {
            // The (productId, ts) index lets one product's batches be read oldest first through
            // the index.
            driver.execute(null,
                "CREATE INDEX IF NOT EXISTS idx_batch_product_ts ON StockBatchEntity(productId, ts)", 0)
            driver.execute(null, "CREATE INDEX IF NOT EXISTS idx_sale_ts ON SaleEntity(ts)", 0)
            driver.execute(null,
                "CREATE INDEX IF NOT EXISTS idx_product_category ON ProductEntity(category)", 0)
        }
        // Step 10 creates the session log at its first shape, together with its endedAt index.
        // Steps 22 to 30 add the remaining columns that create lists.
        if (oldVersion <= 10 && newVersion > 10) {
            driver.execute(null, """
        |CREATE TABLE SessionLogEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    stationId TEXT NOT NULL,
        |    stationName TEXT NOT NULL,
        |    category TEXT NOT NULL,
        |    stationType TEXT NOT NULL,
        |    startedAt INTEGER NOT NULL,
        |    endedAt INTEGER NOT NULL,
        |    durationSec INTEGER NOT NULL,
        |    pausedSec INTEGER NOT NULL DEFAULT 0,
        |    plan TEXT NOT NULL,
        |    rate INTEGER NOT NULL,
        |    timeCharge INTEGER NOT NULL,
        |    barTotal INTEGER NOT NULL DEFAULT 0,
        |    discount INTEGER NOT NULL DEFAULT 0,
        |    payMethod TEXT NOT NULL
        |)
        """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX idx_sessionlog_ended ON SessionLogEntity(endedAt)", 0)
        }
        // Step 11. Both columns are nullable, so sales that existed before this step hold NULL
        // payMethod and receiptId.
        if (oldVersion <= 11 && newVersion > 11) {
            // Nullable — eski qatorlar aniq to'lov usulini saqlamagan.
            driver.execute(null, "ALTER TABLE SaleEntity ADD COLUMN payMethod TEXT", 0)
            driver.execute(null, "ALTER TABLE SaleEntity ADD COLUMN receiptId TEXT", 0)
        }
        // Step 12 creates NotificationEntity and its ts index in one step.
        if (oldVersion <= 12 && newVersion > 12) {
            driver.execute(null, """
        |CREATE TABLE NotificationEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    ts INTEGER NOT NULL,
        |    source TEXT NOT NULL,
        |    kind TEXT NOT NULL,
        |    title TEXT NOT NULL,
        |    body TEXT NOT NULL,
        |    refId TEXT,
        |    isRead INTEGER NOT NULL DEFAULT 0
        |)
        """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX idx_notification_ts ON NotificationEntity(ts)", 0)
        }
        // Step 13. The column is nullable, so existing stations hold NULL.
        if (oldVersion <= 13 && newVersion > 13) {
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN tuyaDeviceId TEXT", 0)
        }
        // Step 14 creates WorkShiftEntity with the totals only; steps 28 and 32 add the expense,
        // rental and debt columns.
        if (oldVersion <= 14 && newVersion > 14) {
            driver.execute(null, """
        |CREATE TABLE WorkShiftEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    startedAt INTEGER NOT NULL,
        |    endedAt INTEGER NOT NULL,
        |    gameTotal INTEGER NOT NULL DEFAULT 0,
        |    barTotal INTEGER NOT NULL DEFAULT 0,
        |    total INTEGER NOT NULL DEFAULT 0,
        |    sessions INTEGER NOT NULL DEFAULT 0,
        |    cash INTEGER NOT NULL DEFAULT 0,
        |    card INTEGER NOT NULL DEFAULT 0,
        |    transfer INTEGER NOT NULL DEFAULT 0
        |)
        """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX idx_workshift_ended ON WorkShiftEntity(endedAt)", 0)
        }
        if (oldVersion <= 15 && newVersion > 15) {
            // Chek tarixi mahsulot nomi SNAPSHOT bilan turadi. Eski
            // qatorlarda NULL — o'qish joylari uni joriy katalogdan izlaydi.
            driver.execute(null, "ALTER TABLE SaleEntity ADD COLUMN productName TEXT", 0)
        }
        // Step 16. stationCategory is nullable, so earlier sales hold NULL.
        if (oldVersion <= 16 && newVersion > 16) {
            driver.execute(null, "ALTER TABLE SaleEntity ADD COLUMN stationCategory TEXT", 0)
        }
        // Step 17 creates station types and seeds one row per distinct non-empty station category.
        if (oldVersion <= 17 && newVersion > 17) {
            // Stol turlari. Mavjud station.category
            // qiymatlari bo'yicha boshlang'ich to'ldirish.
            driver.execute(null, """
        |CREATE TABLE StationTypeEntity (
        |    name TEXT NOT NULL PRIMARY KEY,
        |    type TEXT NOT NULL,
        |    rateHourly INTEGER NOT NULL,
        |    sort INTEGER NOT NULL DEFAULT 0
        |)
        """.trimMargin(), 0)
            // GROUP BY folds all stations that share a category into one row, taking the smallest
            // type text and the smallest rateHourly. For example, two stations in category 'A' at
            // 30000 and 25000 yield one row 'A' with rateHourly 25000. OR IGNORE skips a name that
            // is already present, and every seeded type gets sort 0.
            driver.execute(null, """
        |INSERT OR IGNORE INTO StationTypeEntity(name, type, rateHourly, sort)
        |SELECT category, MIN(type), MIN(rateHourly), 0 FROM StationEntity
        |WHERE category <> '' GROUP BY category
        """.trimMargin(), 0)
        }
        // Step 18 creates RejectedOp without uid; step 25 adds that column.
        if (oldVersion <= 18 && newVersion > 18) {
            driver.execute(null, """
        |CREATE TABLE RejectedOp (
        |    id INTEGER PRIMARY KEY AUTOINCREMENT,
        |    type TEXT NOT NULL,
        |    payload TEXT NOT NULL,
        |    createdAt INTEGER NOT NULL,   -- amal LOKAL bajarilgan payt
        |    rejectedAt INTEGER NOT NULL,  -- serverdan rad javobi kelgan payt
        |    reason TEXT NOT NULL,         -- odam o'qiy oladigan sabab
        |    httpCode INTEGER              -- bor bo'lsa HTTP holati (409, 422, 500…)
        |)
        """.trimMargin(), 0)
        }
        // Step 19. Queued PendingOp rows get uid ''.
        if (oldVersion <= 19 && newVersion > 19) {
            // Bir martalik idempotentlik kaliti — amal bir necha marta yetib kelsa qo'llanmasin.
            driver.execute(null, "ALTER TABLE PendingOp ADD COLUMN uid TEXT NOT NULL DEFAULT ''", 0)
        }
        // Step 20 adds the text id columns to types and stations. Both start as '' for existing
        // rows, and this step does not fill them in.
        if (oldVersion <= 20 && newVersion > 20) {
            // Turning BARQAROR kimligi. category matni (nom) o'zgarsa ham shu id saqlanadi, va
            // "yangi tur yaratish + eskisini o'chirish" buzayotgan ikkilangan tur butunlay yo'qoladi.
            driver.execute(null, "ALTER TABLE StationTypeEntity ADD COLUMN id TEXT NOT NULL DEFAULT ''", 0)
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN categoryId TEXT NOT NULL DEFAULT ''", 0)
        }
        // Step 21 creates an empty design table and gives each existing type designId ''.
        if (oldVersion <= 21 && newVersion > 21) {
            driver.execute(null, """
        |CREATE TABLE StationDesignEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    code TEXT NOT NULL,
        |    name TEXT NOT NULL,
        |    type TEXT NOT NULL,
        |    colorFrom TEXT NOT NULL,
        |    colorTo TEXT NOT NULL,
        |    accent TEXT NOT NULL,
        |    art TEXT NOT NULL,
        |    sort INTEGER NOT NULL DEFAULT 0
        |)
        """.trimMargin(), 0)
            driver.execute(null, "ALTER TABLE StationTypeEntity ADD COLUMN designId TEXT NOT NULL DEFAULT ''", 0)
        }
        // Step 22. Existing session logs get voided 0.
        if (oldVersion <= 22 && newVersion > 22) {
            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN voided INTEGER NOT NULL DEFAULT 0", 0)
        }
        // Step 23 adds the manual flag to logs and timeEdited to stations, both 0 for existing
        // rows.
        if (oldVersion <= 23 && newVersion > 23) {
            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN manual INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN timeEdited INTEGER NOT NULL DEFAULT 0", 0)
        }
        // Step 24. recordedAt is nullable, so earlier logs hold NULL.
        if (oldVersion <= 24 && newVersion > 24) {
            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN recordedAt INTEGER", 0)
        }
        // Step 25 gives queued ops an attempts counter starting at 0 and gives rejected ops uid
        // ''.
        if (oldVersion <= 25 && newVersion > 25) {
            driver.execute(null, "ALTER TABLE PendingOp ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE RejectedOp ADD COLUMN uid TEXT NOT NULL DEFAULT ''", 0)
        }
        // Steps 26 and 27 add sessionUid to stations and to logs separately, each '' for existing
        // rows. A database at version 27 has the column on stations but not yet on logs.
        if (oldVersion <= 26 && newVersion > 26) {
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN sessionUid TEXT NOT NULL DEFAULT ''", 0)
        }
        if (oldVersion <= 27 && newVersion > 27) {
            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN sessionUid TEXT NOT NULL DEFAULT ''", 0)
        }
        // Step 28 is the largest step. The new list columns on stations and logs default to '[]',
        // the new money columns on logs and shifts default to 0, and two new tables are created
        // along with the expense ts index.
        if (oldVersion <= 28 && newVersion > 28) {
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN rentalsJson TEXT NOT NULL DEFAULT '[]'", 0)
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN lapsJson TEXT NOT NULL DEFAULT '[]'", 0)
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN segmentsJson TEXT NOT NULL DEFAULT '[]'", 0)

            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN rentalTotal INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN lapsJson TEXT NOT NULL DEFAULT '[]'", 0)
            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN segmentsJson TEXT NOT NULL DEFAULT '[]'", 0)

            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN expenseTotal INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN expenseCash INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN expenseCard INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN expenseTransfer INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN rentalTotal INTEGER NOT NULL DEFAULT 0", 0)

            // RentalItemEntity and ExpenseEntity are created here in the same shape that create
            // uses.
            driver.execute(null, """
        |CREATE TABLE RentalItemEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    name TEXT NOT NULL,
        |    kind TEXT NOT NULL DEFAULT 'OTHER',
        |    rateHourly INTEGER NOT NULL DEFAULT 0,
        |    quantity INTEGER NOT NULL DEFAULT 1,
        |    isActive INTEGER NOT NULL DEFAULT 1
        |)
        """.trimMargin(), 0)
            driver.execute(null, """
        |CREATE TABLE ExpenseEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    ts INTEGER NOT NULL,
        |    amount INTEGER NOT NULL DEFAULT 0,
        |    category TEXT NOT NULL DEFAULT 'OTHER',
        |    payMethod TEXT NOT NULL DEFAULT 'CASH',
        |    note TEXT NOT NULL DEFAULT '',
        |    shiftId TEXT NOT NULL DEFAULT '',
        |    createdBy TEXT NOT NULL DEFAULT ''
        |)
        """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX idx_expense_ts ON ExpenseEntity(ts)", 0)
        }
        // Step 29. Existing stations get tariffsJson '[]'.
        if (oldVersion <= 29 && newVersion > 29) {
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN tariffsJson TEXT NOT NULL DEFAULT '[]'", 0)
        }
        // Step 30. Logs written before this step get rentalsJson '[]'.
        if (oldVersion <= 30 && newVersion > 30) {
            driver.execute(null, "ALTER TABLE SessionLogEntity ADD COLUMN rentalsJson TEXT NOT NULL DEFAULT '[]'", 0)
        }
        // Step 31. Existing stations get pausesJson '[]'.
        if (oldVersion <= 31 && newVersion > 31) {
            driver.execute(null, "ALTER TABLE StationEntity ADD COLUMN pausesJson TEXT NOT NULL DEFAULT '[]'", 0)
        }
        // Step 32 creates the two debtor tables and their indexes, then adds four shift columns,
        // all 0 for shifts recorded earlier.
        if (oldVersion <= 32 && newVersion > 32) {
            driver.execute(null, """
        |CREATE TABLE DebtorEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    name TEXT NOT NULL,
        |    phone TEXT NOT NULL DEFAULT '',
        |    note TEXT NOT NULL DEFAULT '',
        |    ts INTEGER NOT NULL,
        |    createdBy TEXT NOT NULL DEFAULT ''
        |)
        """.trimMargin(), 0)
            driver.execute(null, """
        |CREATE TABLE DebtEntryEntity (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    debtorId TEXT NOT NULL,
        |    ts INTEGER NOT NULL,
        |    kind TEXT NOT NULL DEFAULT 'DEBT',
        |    amount INTEGER NOT NULL DEFAULT 0,
        |    payMethod TEXT NOT NULL DEFAULT 'CASH',
        |    note TEXT NOT NULL DEFAULT '',
        |    refId TEXT NOT NULL DEFAULT '',
        |    shiftId TEXT NOT NULL DEFAULT '',
        |    createdBy TEXT NOT NULL DEFAULT ''
        |)
        """.trimMargin(), 0)
            driver.execute(null, "CREATE INDEX idx_debt_entry_debtor ON DebtEntryEntity(debtorId, ts)", 0)
            driver.execute(null, "CREATE INDEX idx_debt_entry_ts ON DebtEntryEntity(ts)", 0)

            // Smena ichida berildi/yopildi — kassadagi PUL qoldig'ini shulardan hisoblaymiz.
            // Naqdsizi — hisobot uchun.
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN debtGivenCash INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN debtGivenCashless INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN debtRepaidCash INTEGER NOT NULL DEFAULT 0", 0)
            driver.execute(null, "ALTER TABLE WorkShiftEntity ADD COLUMN debtRepaidCashless INTEGER NOT NULL DEFAULT 0", 0)
        }
      // Reached whether or not any step ran.
      return QueryResult.Unit
    }

    // The driver calls this method to upgrade an existing database. It interleaves the numbered
    // steps with AfterVersion callbacks, so each callback sees the database as it stands right
    // after its version's step. For example, oldVersion 5, newVersion 33 and one callback at
    // afterVersion 10 run steps 5 to 10, then the callback, then steps 11 to 32.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // lastVersion records how far the steps have already run, so no step runs twice.
      var lastVersion = oldVersion
      // Keeps only callbacks whose afterVersion lies from oldVersion up to but not including
      // newVersion, and runs them from lowest to highest. Callbacks outside that range are
      // ignored.
      callbacks.filter { oldVersion <= it.afterVersion && it.afterVersion < newVersion
            }.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(driver, lastVersion, callback.afterVersion + 1)
        // The callback receives the raw driver after step afterVersion has run. With two callbacks
        // for the same afterVersion, the second migrateInternal call spans from one version to the
        // same version and runs nothing, so both callbacks run back to back.
        callback.block(driver)
        // The next steps resume at afterVersion + 1, the version the callback left the database
        // at.
        lastVersion = callback.afterVersion + 1
      }
      // Skipped when the last callback already brought the database to newVersion, as with a
      // callback at afterVersion 32 and newVersion 33. With no callbacks, this single call
      // performs the whole upgrade.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
