package uz.clubtime.core.review

/**
 * How the device is asked to show the store's review sheet; [ReviewPrompt] decides WHEN.
 */
interface StoreReview {
    /** Ask the device to show the store's review sheet. The OS may ignore it. */
    fun request()
}
