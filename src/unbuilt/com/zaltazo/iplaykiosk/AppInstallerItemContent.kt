/*
 * Renders the list entry at `index` by looking up its item and deriving the checked and installed
 * flags from its trimmed package name. It then passes those flags and a selection toggle to the
 * activity's row composable.
 */
package com.zaltazo.iplaykiosk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun LazyItemScope.AppInstallerItemContent(
	index: Int,
	items: List<AdminActivity.AppInstallerItem>,
	activity: AdminActivity,
	selectedPackages: Set<String>,
	installedPackages: Map<String, Boolean>,
	selectedPackagesState: MutableState<Set<String>>,
) {
	// `index` must be within `items`, otherwise this throws.
	val item = items[index]
	// The trimmed name is the lookup key into both `selectedPackages` and `installedPackages`, so
	// the keys in those must be trimmed too.
	val key = item.packageName.trim()
	val selected = key in selectedPackages
	// Comparing with `== true` treats a missing key as not installed.
	val installed = installedPackages[key] == true
	// Adds or removes this package from the selection when its checkbox changes
	val onToggleSelection = remember(selectedPackages, key) {
		{ isChecked: Boolean ->
			selectedPackagesState.value =
				if (isChecked) selectedPackages + key else selectedPackages - key
		}
	}
	activity.AppInstallerComposeRow(
		item = item,
		checked = selected,
		installed = installed,
		onCheckedChange = onToggleSelection,
	)
}
