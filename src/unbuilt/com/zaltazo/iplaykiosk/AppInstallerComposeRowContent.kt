/*
 * Lays out one selectable row of the app installer list, from left to right: a checkbox, the
 * item's icon drawn by the activity, a column of text, and an "INSTALLED" badge when the item is
 * installed. The row holds no state of its own. The caller supplies `checked`, and the checkbox
 * only reports changes through `onCheckedChange`, so the box moves only if the caller feeds back a
 * new value. It is an extension on `ColumnScope` so that it can be placed inside a parent column.
 */
package com.zaltazo.iplaykiosk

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

@Composable
internal fun ColumnScope.AppInstallerComposeRowContent(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    activity: AdminActivity,
    item: AdminActivity.AppInstallerItem,
    installed: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
        )
        activity.AppInstallerIcon(item)
        Spacer(modifier = Modifier.width(12.dp))
        // Giving this column `weight(1f)` hands it all the width left after the checkbox, icon,
        // spacers and badge. As a result, long names and package names are cut off with an
        // ellipsis instead of pushing the badge off the row.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = item.name,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = item.packageName,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Builds the type and size line shown under the package name.
            Text(
                text = buildString {
                    // Uppercasing with `Locale.US` keeps the label the same on every device
                    // locale. A blank type falls back to "APK".
                    append(item.fileType.uppercase(Locale.US).ifBlank { "APK" })
                    // The size is appended only when it is not blank. For example, type "xapk"
                    // with size "12 MB" gives "XAPK • 12 MB", while an empty type with an empty
                    // size gives just "APK".
                    if (item.size.isNotBlank()) append(" • ${item.size}")
                },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The badge and its spacer are added only for installed items, so rows for uninstalled
        // items give the full remaining width to the text column.
        if (installed) {
            Spacer(modifier = Modifier.width(10.dp))
            Text(
                text = "INSTALLED",
                color = Color(0xFF2ECC71),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
