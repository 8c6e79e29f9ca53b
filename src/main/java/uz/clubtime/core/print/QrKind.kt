package uz.clubtime.core.print

/** Kind of link encoded in the receipt QR code. */
enum class QrKind { NONE, TELEGRAM, INSTAGRAM, URL }
