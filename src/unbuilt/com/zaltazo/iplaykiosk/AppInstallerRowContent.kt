/*
 * Draws one row of an app installer list, left to right: a checkbox, the item's icon, a text
 * column and an optional installed tag. The checkbox shows the checked value passed in and reports
 * taps only through the callback. The caller therefore owns the selection state and must supply
 * the new value for the change to show. Content is an extension on ColumnScope, so it can only be
 * called from inside a Column.
 */
package com.zaltazo.iplaykiosk

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.util.Locale

internal class AppInstallerRowContent(
    private val checked: Boolean,
    private val onCheckedChange: (Boolean) -> Unit,
    private val activity: AdminActivity,
    private val item: AdminActivity.AppInstallerItem,
    private val installed: Boolean
) {
    @Composable
    fun ColumnScope.Content() {

        Row(
            Modifier
                .fillMaxWidth()
                .padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = onCheckedChange
            )

            activity.AppInstallerIcon(item)

            Spacer(Modifier.width(12.dp))

            // Weight 1 gives the text column whatever width is left after the checkbox, icon and
            // spacer, which keeps the installed tag at the right edge.
            Column(Modifier.weight(1f)) {
                Text(
                    text = item.name,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )

                Text(
                    text = item.packageName,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Text(
                    text = buildString {
                        // The file type is upper-cased with a fixed US locale so the label does
                        // not vary with device language, and a blank type shows as APK; for
                        // example "zip" with size "12 MB" gives "ZIP • 12 MB".
                        append(item.fileType.uppercase(Locale.US).ifBlank { "APK" })
                        if (item.size.isNotBlank()) {
                            append(" • ")
                            append(item.size)
                        }
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary
                )
            }

            // The tag and its leading spacer are added together, so a row for an app that is not
            // installed ends right after the text column.
            if (installed) {
                Spacer(Modifier.width(10.dp))
                Text(
                    text = "INSTALLED",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF2ECC71),
                    maxLines = 1
                )
            }
        }
    }
}
