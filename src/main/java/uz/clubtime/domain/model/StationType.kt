/*
 * Lists the ten station kinds that station, design and definition records classify by.
 */
package uz.clubtime.domain.model

enum class StationType {
    BILLIARD,
    PLAYSTATION,
    COMPUTER,
    VR,
    PING_PONG,
    FOOSBALL,
    AIR_HOCKEY,
    DARTS,
    KARAOKE,
    BOARD_GAMES,
}
