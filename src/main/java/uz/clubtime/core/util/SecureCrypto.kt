package uz.clubtime.core.util

/** Prefix marking an encrypted stored secret envelope. */
const val SECRET_ENC_PREFIX = "enc:v1:"
