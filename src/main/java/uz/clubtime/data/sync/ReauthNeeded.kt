package uz.clubtime.data.sync

/** Signals that the current credentials are no longer accepted and re-authentication is required. */
internal class ReauthNeeded : Exception()
