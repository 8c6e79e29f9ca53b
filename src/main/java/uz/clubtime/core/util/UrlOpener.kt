/*
 * Declares operations to open a URL and to share text.
 */
package uz.clubtime.core.util

interface UrlOpener {
    fun open(url: String)

    /** Matnni ulashadi. */
    fun share(text: String)
}
