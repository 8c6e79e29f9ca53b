/*
 * Supplies the station repository with a fixed demo roster of fourteen stations whose timestamps
 * are computed relative to the moment the list is built. The companion function captures the
 * current instant and the system time zone once. Two local helpers then turn second offsets into
 * either a past Instant for a session start or a local wall-clock time for a TIME cap deadline.
 * Free stations carry no session, while running ones carry a Session tied back to its station by a
 * matching id, optionally with a TIME or MONEY cap.
 */
package uz.clubtime.data.repository

import kotlin.time.Duration.Companion.seconds
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import uz.clubtime.domain.model.BarLine
import uz.clubtime.domain.model.Cap
import uz.clubtime.domain.model.CapType
import uz.clubtime.domain.model.PlanType
import uz.clubtime.domain.model.Session
import uz.clubtime.domain.model.SessionState
import uz.clubtime.domain.model.Station
import uz.clubtime.domain.model.StationType
import uz.clubtime.domain.repository.StationRepository

/**
 * Repository implementation whose shown content is only the demo seed; the seed lives in a private
 * companion, so nothing outside this class can call seedStations.
 */
class StationRepositoryImpl : StationRepository {

    /**
     * Each call to seedStations builds a brand-new list from a fresh clock reading, so two calls a
     * moment apart yield stations with slightly different startedAt and clock-in values.
     */
    private companion object {
        /**
         * Boshlang'ich demo stationlar.
         *
         * Sanalar "hozirgi paytga nisbatan" hisoblanadi — ya'ni `now` dan
         * N soniya oldin (yoki keyin). Shu sababli demo har ishga tushganda
         * bir xil ko'rinadi.
         */
        fun seedStations(): List<Station> {
            // Read once and shared by every helper call below, so all fourteen stations are offset
            // from the same instant; reading the clock per station would let offsets drift apart
            // by the time spent building the list.
            val now = Clock.System.now()
            // The system default zone decides which wall-clock time a TIME cap shows, so the same
            // seed gives different clockInTime values on devices set to different zones.
            val zone = TimeZone.currentSystemDefault()

            // Returns an Instant the given number of seconds before now; for example, ago(6_600)
            // is 1 h 50 min earlier and ago(7_200) exactly 2 h earlier.
            fun ago(secs: Long) = now - secs.seconds
            // Converts an offset from now into a local time of day only, which suits a Cap's
            // clockInTime field; negative offsets are allowed and yield a time already passed.
            fun clockIn(secs: Long): LocalTime {
                // Adding a negative duration moves backwards: clockIn(-15 * 60) gives the wall
                // time 15 minutes before now, which is how the st8 session is already past its
                // deadline.
                val future = now + secs.seconds
                // The date part is dropped, so the result wraps at midnight: with now at 23:55
                // local, clockIn(10 * 60) returns 00:05 with no record that it falls on the next
                // day.
                return future.toLocalDateTime(zone).time
            }

            // The stations are built in id order st1 to st14, and each session's stationId repeats
            // its own station's id. The four FREE stations (st1, st7, st10, st14) get no session
            // argument, and the ten RUNNING ones each get one. TIME caps set clockInTime, while
            // MONEY caps set amountSum instead. Start offsets range from ago(2_400), 40 minutes,
            // to ago(7_200), 2 hours. For example, st4 started 80 minutes ago with a deadline 100
            // minutes ahead, giving a planned total of 3 h. Some stations leave peakPrice null,
            // and only st12 and st13 use the VIP plan.
            return listOf(
                // 1 — Bilyard 1: bo'sh.
                Station(
                    id = "st1", name = "Bilyard 1", type = StationType.BILLIARD,
                    hourlyPrice = 40_000L,
                    peakPrice = 60_000L,
                    state = SessionState.FREE,
                ),
                // 2 — Bilyard 2: TIME cap (10 min, clock-in).
                Station(
                    id = "st2", name = "Bilyard 2", type = StationType.BILLIARD,
                    hourlyPrice = 40_000L,
                    peakPrice = null,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st2",
                        startedAt = ago(6_600),
                        plan = PlanType.HOURLY,
                        cap = Cap(
                            type = CapType.TIME,
                            clockInTime = clockIn(10 * 60),
                            soundAtSeconds = 10,
                        ),
                    ),
                ),
                // 3 — Bilyard 3: MONEY cap.
                Station(
                    id = "st3", name = "Bilyard 3", type = StationType.BILLIARD,
                    hourlyPrice = 40_000L,
                    peakPrice = null,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st3",
                        startedAt = ago(2_890),
                        plan = PlanType.HOURLY,
                        cap = Cap(type = CapType.MONEY, amountSum = 100_000, soundAtSeconds = 10),
                    ),
                ),
                // 4 — Bilyard 4: TIME cap.
                Station(
                    id = "st4", name = "Bilyard 4", type = StationType.BILLIARD,
                    hourlyPrice = 40_000L,
                    peakPrice = null,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st4",
                        startedAt = ago(4_800),
                        plan = PlanType.HOURLY,
                        cap = Cap(
                            type = CapType.TIME,
                            clockInTime = clockIn(100 * 60),
                            soundAtSeconds = 10,
                        ),
                    ),
                ),
                // 5 — PS5 1: bar bilan.
                Station(
                    id = "st5", name = "PS5 · 1", type = StationType.PLAYSTATION,
                    hourlyPrice = 30_000L,
                    peakPrice = null,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st5",
                        startedAt = ago(5_400),
                        plan = PlanType.HOURLY,
                        barItems = listOf(
                            BarLine("p1", 2, 12_000L),
                            BarLine("p4", 1, 9_000L),
                        ),
                        cap = Cap(type = CapType.MONEY, amountSum = 60_000, soundAtSeconds = 5),
                    ),
                ),
                // 6 — PS5 2.
                Station(
                    id = "st6", name = "PS5 · 2", type = StationType.PLAYSTATION,
                    hourlyPrice = 30_000L,
                    peakPrice = 45_000L,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st6",
                        startedAt = ago(7_200),
                        plan = PlanType.HOURLY,
                        cap = Cap(type = CapType.MONEY, amountSum = 50_000, soundAtSeconds = 5),
                    ),
                ),
                // 7 — PS5 3: bo'sh.
                Station(
                    id = "st7", name = "PS5 · 3", type = StationType.PLAYSTATION,
                    hourlyPrice = 30_000L,
                    peakPrice = 45_000L,
                    state = SessionState.FREE,
                ),
                // 8 — PS5 4: overdue demo uchun (clockIn allaqachon o'tgan).
                Station(
                    id = "st8", name = "PS5 · 4", type = StationType.PLAYSTATION,
                    hourlyPrice = 30_000L,
                    peakPrice = null,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st8",
                        startedAt = ago(6_300),
                        plan = PlanType.HOURLY,
                        cap = Cap(
                            type = CapType.TIME,
                            // 15 min oldin bo'lishi kerak edi
                            clockInTime = clockIn(-15 * 60),
                            soundAtSeconds = 10,
                        ),
                    ),
                ),
                // 9 — Kompyuter 1.
                Station(
                    id = "st9", name = "Kompyuter 1", type = StationType.COMPUTER,
                    hourlyPrice = 15_000L,
                    peakPrice = null,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st9",
                        startedAt = ago(2_400),
                        plan = PlanType.HOURLY,
                    ),
                ),
                // 10 — Kompyuter 2: bo'sh.
                Station(
                    id = "st10", name = "Kompyuter 2", type = StationType.COMPUTER,
                    hourlyPrice = 15_000L,
                    peakPrice = null,
                    state = SessionState.FREE,
                ),
                // 11 — Kompyuter 3: MONEY cap.
                Station(
                    id = "st11", name = "Kompyuter 3", type = StationType.COMPUTER,
                    hourlyPrice = 15_000L,
                    peakPrice = null,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st11",
                        startedAt = ago(6_720),
                        plan = PlanType.HOURLY,
                        cap = Cap(type = CapType.MONEY, amountSum = 30_000, soundAtSeconds = 10),
                    ),
                ),
                // 12 — VR zona: VIP reja.
                Station(
                    id = "st12", name = "VR zona", type = StationType.VR,
                    hourlyPrice = 60_000L,
                    peakPrice = 90_000L,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st12",
                        startedAt = ago(4_260),
                        plan = PlanType.VIP,
                        cap = Cap(type = CapType.MONEY, amountSum = 200_000, soundAtSeconds = 5),
                    ),
                ),
                // 13 — VR zona 2.
                Station(
                    id = "st13", name = "VR zona 2", type = StationType.VR,
                    hourlyPrice = 60_000L,
                    peakPrice = 100_000L,
                    state = SessionState.RUNNING,
                    session = Session(
                        stationId = "st13",
                        startedAt = ago(3_000),
                        plan = PlanType.VIP,
                    ),
                ),
                // 14 — VR zona 3: bo'sh.
                Station(
                    id = "st14", name = "VR zona 3", type = StationType.VR,
                    hourlyPrice = 60_000L,
                    peakPrice = 100_000L,
                    state = SessionState.FREE,
                ),
            )
        }
    }
}
