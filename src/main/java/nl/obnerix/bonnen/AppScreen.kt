package nl.obnerix.bonnen

/**
 * Private, so only code in this file can use these screens.
 */
private enum class AppScreen {
    HOME,
    CAMERA,
    REVIEW
}
