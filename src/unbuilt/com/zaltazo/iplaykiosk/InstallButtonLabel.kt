/*
 * Labels the install button with how many packages are selected, for example "Install (3)".
 */
package com.zaltazo.iplaykiosk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.InstallButtonLabel(
	selectedPackages: Set<String>,
) {
	Text("Install (${selectedPackages.size})")
}
