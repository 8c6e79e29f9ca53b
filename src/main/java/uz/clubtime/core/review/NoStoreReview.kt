package uz.clubtime.core.review

/** Default: no in-app review sheet is ever shown. */
internal object NoStoreReview : StoreReview {
    /**
     * Does nothing, so every ask still records reviewAskedAt in ReviewPrompt but never shows a
     * sheet.
     */
    override fun request() {}
}
