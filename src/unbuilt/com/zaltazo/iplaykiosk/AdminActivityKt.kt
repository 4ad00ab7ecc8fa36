package com.zaltazo.iplaykiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Content of the admin screen's close button.
internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text("Close")
}
