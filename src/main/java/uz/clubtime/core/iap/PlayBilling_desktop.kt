package uz.clubtime.core.iap

/** Desktop has no Play billing. */
fun playBilling(): PlayBilling? = null
