/*
 * Keeps app-launcher groups, the packages assigned to each group, and per-package dashboard
 * artwork as three JSON strings in SecurePrefs, next to a boolean group-mode flag. Each reader
 * parses leniently: a blank value or JSON that fails to parse yields an empty collection, and
 * missing fields fall back to defaults. Each writer rebuilds and overwrites its whole string.
 * Groups and assignments are stored apart and linked only by group id, which
 * getVisiblePortalGroups joins to decide which groups to show.
 */
package com.zaltazo.iplaykiosk

import android.content.Context
import com.zaltazo.iplaykiosk.data.SecurePrefs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistence helpers for app-launcher groups and per-app dashboard artwork.
 */
object AppGroupsStore {
    private const val KEY_PORTAL_APP_ARTWORK_JSON = "portal_app_artwork_json"

    fun isGroupModeEnabled(context: Context): Boolean {
        return SecurePrefs.getBool(context, "app_groups_enabled", false)
    }

    fun getGroups(context: Context): List<PortalAppGroup> {
        val raw = SecurePrefs.getString(context, "app_groups_json").orEmpty()
        if (raw.isBlank()) return ArrayList()
        // Any parse error, such as a stored value that is not a JSON array, discards the whole
        // list rather than just the bad entry.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.optJSONObject(index) ?: JSONObject()
                PortalAppGroup(
                    id = item.optString("id").ifBlank { "group_$index" },
                    title = item.optString("title").ifBlank { "Group ${index + 1}" },
                    enabled = item.optBoolean("enabled", true),
                    iconPath = item.optString("iconPath"),
                    buttonBackgroundPath = item.optString("buttonBackgroundPath")
                )
            }
        }.getOrDefault(ArrayList())
    }

    fun saveGroups(context: Context, groups: List<PortalAppGroup>) {
        val array = JSONArray()
        // All fields are written, so ids read back unchanged and no longer depend on position.
        groups.forEach { group ->
            array.put(
                JSONObject()
                    .put("id", group.id)
                    .put("title", group.title)
                    .put("enabled", group.enabled)
                    .put("iconPath", group.iconPath)
                    .put("buttonBackgroundPath", group.buttonBackgroundPath)
            )
        }
        SecurePrefs.setString(context, "app_groups_json", array.toString())
    }

    fun getAssignments(context: Context): LinkedHashMap<String, MutableSet<String>> {
        val raw = SecurePrefs.getString(context, "app_group_assignments_json").orEmpty()
        if (raw.isBlank()) return LinkedHashMap()
        return runCatching {
            val root = JSONObject(raw)
            // Keys are group ids, taken in the order root.keys() yields them; a value that is not
            // an array gives an empty set.
            root.keys().asSequence().associateWithTo(LinkedHashMap<String, MutableSet<String>>()) { groupId ->
                val array = root.optJSONArray(groupId) ?: JSONArray()
                (0 until array.length())
                    .mapNotNull { index -> array.optString(index).orEmpty().trim().takeIf { it.isNotBlank() } }
                    .toMutableSet()
            }
        }.getOrDefault(LinkedHashMap())
    }

    fun saveAssignments(context: Context, assignments: Map<String, Set<String>>) {
        val root = JSONObject()
        assignments.forEach { (groupId, packages) ->
            val array = JSONArray()
            // Blank names are dropped and the rest sorted, so the same set always serializes the
            // same way; a group with no packages is still written as an empty array.
            packages.filter { it.isNotBlank() }.sorted().forEach { array.put(it) }
            root.put(groupId, array)
        }
        SecurePrefs.setString(context, "app_group_assignments_json", root.toString())
    }

    fun getVisiblePortalGroups(context: Context, allowedPackages: Set<String>): List<PortalAppGroup> {
        val groups = getGroups(context)
        if (groups.isEmpty()) return emptyList()
        val assignments = getAssignments(context)
        // A group shows only when enabled and at least one assigned package is allowed:
        // assignments {a, b} with allowed {b} show it, while a group with no assignment entry
        // never shows.
        return groups.filter { group ->
            group.enabled &&
                assignments[group.id].orEmpty().any { packageName -> packageName in allowedPackages }
        }
    }

    fun getAppArtwork(context: Context): LinkedHashMap<String, PortalAppArtwork> {
        val raw = SecurePrefs.getString(context, KEY_PORTAL_APP_ARTWORK_JSON).orEmpty()
        if (raw.isBlank()) return linkedMapOf()
        return runCatching {
            val root = JSONObject(raw)
            linkedMapOf<String, PortalAppArtwork>().apply {
                // The package name comes from the key, not from a field inside the object, and
                // missing flags default to false.
                root.keys().forEach { packageName ->
                    val item = root.optJSONObject(packageName) ?: JSONObject()
                    put(
                        packageName,
                        PortalAppArtwork(
                            packageName = packageName,
                            customBannerEnabled = item.optBoolean("customBannerEnabled", false),
                            bannerImagePath = item.optString("bannerImagePath"),
                            customDisplayName = item.optString("customDisplayName"),
                            featured = item.optBoolean("featured", false),
                            hot = item.optBoolean("hot", false)
                        )
                    )
                }
            }
        }.getOrDefault(linkedMapOf())
    }

    fun saveAppArtwork(context: Context, artwork: Map<String, PortalAppArtwork>) {
        val root = JSONObject()
        artwork.forEach { (packageName, value) ->
            if (packageName.isBlank()) return@forEach
            root.put(
                packageName,
                JSONObject()
                    .put("customBannerEnabled", value.customBannerEnabled)
                    .put("bannerImagePath", value.bannerImagePath)
                    .put("customDisplayName", value.customDisplayName)
                    .put("featured", value.featured)
                    .put("hot", value.hot)
            )
        }
        SecurePrefs.setString(context, KEY_PORTAL_APP_ARTWORK_JSON, root.toString())
    }
}
