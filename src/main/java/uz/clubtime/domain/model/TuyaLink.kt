/*
 * Maps each TuyaLinkState to a guide step; the when has no else branch, so any new state must be
 * added here.
 */
package uz.clubtime.domain.model

fun TuyaLinkState.guideStep(): Int = when (this) {
    TuyaLinkState.OK -> 0
    TuyaLinkState.NO_DEVICES -> 4
    TuyaLinkState.API_NOT_SUBSCRIBED -> 3
    TuyaLinkState.PLAN_EXPIRED -> 6
    TuyaLinkState.BAD_KEYS,
    TuyaLinkState.NETWORK,
    TuyaLinkState.UNKNOWN -> 5
}
