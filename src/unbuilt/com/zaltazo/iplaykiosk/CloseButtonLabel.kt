/*
 * Supplies a fixed "Close" text as the content of a row-scoped button.
 */
package com.zaltazo.iplaykiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CloseButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
}
