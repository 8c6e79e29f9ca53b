package uz.clubtime.presentation.components

/**
 * Three fixed surface tiers, each tied to one constant design identifier string.
 */
enum class SurfaceTier(val designId: String) {
    ZAL("tier:zal"),
    XONA("tier:xona"),
    LUX("tier:lux"),
}
