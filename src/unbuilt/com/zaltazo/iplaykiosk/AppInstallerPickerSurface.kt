/*
 * Wraps the installer picker dialog body in a full-width surface, passing every argument through
 * unchanged. Selection and auto-allow state live in the caller's `MutableState` holders, which are
 * handed to the body, while plain snapshots of their values travel alongside them. Closing goes
 * back through `onClose`. Installing goes through `onInstallSelected`, which takes a set of
 * package names and a flag.
 */
package com.zaltazo.iplaykiosk

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AppInstallerPickerSurface(
	allVisibleSelected: Boolean,
	selectedPackages: Set<String>,
	visiblePackages: Set<String>,
	autoAllowApps: Boolean,
	apps: List<AdminActivity.AppInstallerItem>,
	activity: AdminActivity,
	installedPackages: Map<String, Boolean>,
	selectedPackagesState: MutableState<Set<String>>,
	autoAllowAppsState: MutableState<Boolean>,
	onClose: () -> Unit,
	onInstallSelected: (Set<String>, Boolean) -> Unit,
) {
	// The transparent color means the surface adds no background of its own. `heightIn` caps the
	// picker at 620 dp tall, so a long app list cannot make it grow beyond that.
	Surface(
		modifier = Modifier.fillMaxWidth().heightIn(max = 620.dp),
		color = Color.Transparent,
	) {
		AppInstallerPickerDialogBody(
			allVisibleSelected = allVisibleSelected,
			selectedPackages = selectedPackages,
			visiblePackages = visiblePackages,
			autoAllowApps = autoAllowApps,
			apps = apps,
			activity = activity,
			installedPackages = installedPackages,
			selectedPackagesState = selectedPackagesState,
			autoAllowAppsState = autoAllowAppsState,
			onClose = onClose,
			onInstallSelected = onInstallSelected,
		)
	}
}
