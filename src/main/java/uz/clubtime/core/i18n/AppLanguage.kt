package uz.clubtime.core.i18n

/** The interface languages the app ships translations for. */
enum class AppLanguage(val code: String, val displayName: String, val flag: String, val englishName: String) {
    UZ("uz", "O'zbekcha", "🇺🇿", "Uzbek"),
    RU("ru", "Русский", "🇷🇺", "Russian"),
    EN("en", "English", "🇬🇧", "English"),
    KK("kk", "Қазақша", "🇰🇿", "Kazakh"),
    KY("ky", "Кыргызча", "🇰🇬", "Kyrgyz"),
    TG("tg", "Тоҷикӣ", "🇹🇯", "Tajik"),
    TK("tk", "Türkmençe", "🇹🇲", "Turkmen"),
    AZ("az", "Azərbaycan", "🇦🇿", "Azerbaijani"),
    HY("hy", "Հայերեն", "🇦🇲", "Armenian"),
    BE("be", "Беларуская", "🇧🇾", "Belarusian"),
    RO("ro", "Română", "🇲🇩", "Moldovan / Romanian"),
    ;

    companion object {
        /**
         * Only the first two letters of code are compared, so "ru-RU" resolves to RU; null, empty
         * or unsupported codes fall back to UZ.
         */
        fun fromCode(code: String?): AppLanguage =
            entries.firstOrNull { it.code == code?.take(2) } ?: UZ

        // Time zones treated as Uzbekistan.
        private val UZ_ZONES = setOf(
            "Asia/Tashkent", "Asia/Samarkand",
        )

        /**
         * The language to use for the installed OS, from [languageTag] (BCP-47 / Java
         * locale; only its first two letters are looked at) and [timeZoneId].
         *
         *  - in an Uzbekistan time zone: Russian → Russian, anything else → Uzbek
         *  - elsewhere: a supported language → that language, anything else → English
         */
        fun detect(languageTag: String?, timeZoneId: String?): AppLanguage {
            // Null becomes empty and case is folded, so "EN_us" and " en" both yield "en"; an
            // empty tag never matches, giving UZ or EN below.
            val tag = languageTag.orEmpty().trim().lowercase()
            val code = tag.take(2)
            // The zone check wins over the language: inside these zones only Russian is kept, so
            // an English device there still gets UZ.
            if (timeZoneId in UZ_ZONES) {
                return if (code == "ru") RU else UZ
            }
            // Differs from fromCode: here an unknown code falls back to EN, not UZ.
            return entries.firstOrNull { it.code == code } ?: EN
        }
    }
}
