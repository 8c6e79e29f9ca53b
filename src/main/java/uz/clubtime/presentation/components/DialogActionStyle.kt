/*
 * Three visual roles for a dialog action; DialogAction defaults to SECONDARY.
 */
package uz.clubtime.presentation.components

enum class DialogActionStyle {
    PRIMARY,

    SECONDARY,

    DANGER,
}
