package uz.clubtime.core.analytics

/**
 * Соответствие наших событий стандартным событиям Meta. null — соответствия нет.
 */
object MetaEvents {
    const val PURCHASE = "fb_mobile_purchase"

    /** [params] — параметры исходного события (валюта, сумма, тариф и проч.). */
    fun map(name: String, params: Map<String, Any>): MetaEvent? {
        // При отсутствии параметра или ином типе — null, не падение.
        val currency = params["currency"] as? String
        // Any Number type is accepted, so Int and Long values also produce a value.
        val value = (params["value"] as? Number)?.toDouble()
        val plan = params["item_id"] as? String
        return when (name) {
            "sign_up" -> MetaEvent(
                "fb_mobile_complete_registration", null,
                listOfNotNull(params["method"]?.let { "fb_registration_method" to it }).toMap(),
            )
            "tutorial_complete" ->
                MetaEvent("fb_mobile_tutorial_completion", null, mapOf("fb_success" to 1))
            "begin_checkout" -> MetaEvent("fb_mobile_initiated_checkout", value, checkout(plan, currency))
            "purchase" -> MetaEvent(PURCHASE, value, checkout(plan, currency))
            "first_table" -> MetaEvent("first_table", null, emptyMap())   // кастомное событие
            else -> null
        }
    }

    /**
     * Absent plan or currency keys are omitted rather than sent as null. fb_content_type is set
     * only together with fb_content_id.
     */
    private fun checkout(plan: String?, currency: String?): Map<String, Any> = buildMap {
        plan?.let { put("fb_content_id", it); put("fb_content_type", "product") }
        currency?.let { put("fb_currency", it) }
    }
}
