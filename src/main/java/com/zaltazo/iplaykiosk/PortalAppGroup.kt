package com.zaltazo.iplaykiosk

/**
 * A group is enabled by default, and its icon and background paths default to empty.
 */
data class PortalAppGroup(
    val id: String,
    val title: String,
    val enabled: Boolean = true,
    val iconPath: String = "",
    val buttonBackgroundPath: String = ""
)
