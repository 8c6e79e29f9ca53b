package uz.clubtime.core.iap

/** Desktop has no store. */
fun iapPurchases(): IapPurchases? = null
