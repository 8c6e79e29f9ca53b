@file:JvmName("PinKindKt")

package uz.clubtime.core.util

/**
 * SHA-256 PIN digest for the given kind, salted with "clubtime-" + kind. The kind prefix keeps
 * STOCK and APP hashes distinct even for the same PIN.
 */
fun pinHashOf(kind: PinKind, pin: String): String {
    // Salt format is "clubtime-<apiKind>:<pin>", so renaming apiKind changes the hash and stored
    // hashes stop matching.
    return sha256Hex("clubtime-${kind.apiKind}:$pin")
}
