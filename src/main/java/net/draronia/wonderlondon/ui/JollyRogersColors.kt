package net.draronia.wonderlondon.ui

/** Colores del panel Jolly Rogers (ARGB, para `Color(Long)`). */
internal object JollyRogersColors {
    /**
     * Same values as the cyan and accent literals the screens declare themselves.
     */
    const val Cyan = 0xFF06B6D4
    const val Primary = 0xFFD4AF37
}
