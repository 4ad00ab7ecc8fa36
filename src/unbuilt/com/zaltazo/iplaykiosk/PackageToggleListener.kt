/*
 * Checkbox callback that writes to the state a new set that adds or removes one package name,
 * built from the set captured at construction rather than from the state's current value.
 */
package com.zaltazo.iplaykiosk

import androidx.compose.runtime.MutableState

internal class PackageToggleListener(
    private val selectedPackagesState: MutableState<Set<String>>,
    private val selectedPackages: Set<String>,
    private val normalizedPackage: String
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selectedPackagesState.value =
            if (checked) {
                selectedPackages + normalizedPackage
            } else {
                selectedPackages - normalizedPackage
            }
    }
}
