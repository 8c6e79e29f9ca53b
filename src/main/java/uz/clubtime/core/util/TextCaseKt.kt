/*
 * Trims text and uppercases its first character if lowercase; the rest stays unchanged.
 */
@file:JvmName("TextCaseKt")

package uz.clubtime.core.util

fun String.titleCased(): String =
    trim().let { s -> s.replaceFirstChar { if (it.isLowerCase()) it.uppercase() else it.toString() } }

@JvmName("titleCasedOf")
fun titleCased(s: String): String = s.titleCased()
