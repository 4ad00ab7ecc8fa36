/*
 * Declares the string keys, value strings and numeric defaults that the kiosk code refers to by
 * constant instead of by literal, plus one pure check of whether a clock time falls outside a
 * daily open period. The object holds no mutable state; every member except isPastClosingTime is a
 * compile-time constant. The key strings act as the identity of whatever is saved under them, so
 * renaming a constant is harmless but editing its string value stops any data already written
 * under the old string from matching. isPastClosingTime reads only its arguments and the device's
 * default calendar, so callers pass in the enabled flag, the hours and minutes, and the current
 * time.
 */
package com.zaltazo.iplaykiosk.kiosk

import java.util.Calendar

/**
 * A singleton with only const vals and one stateless function. Const values are inlined into each
 * caller at compile time, so callers see a change here only once they are compiled again.
 */
object KioskPolicy {

    /**
     * Each key below is a distinct string; two constants sharing one string would read and write
     * the same stored entry, so new keys need values not already used in this list.
     */
    const val KEY_IS_LOCKED = "is_locked"
    const val KEY_LAST_PULSE_COUNT = "last_pulse_count"
    const val KEY_LAST_CREDIT_SYNC_MS = "last_credit_sync_ms"
    const val KEY_LAST_LOCK_REASON = "last_lock_reason"
    const val KEY_INTERNAL_FOREGROUND_TIMER_VISIBLE = "internal_foreground_timer_visible"
    const val KEY_TRIAL_USED = "trial_used"
    const val KEY_TRIAL_USED_HARDWARE_IDS = "trial_used_hardware_ids"
    const val KEY_TRIAL_USED_LAST_HARDWARE_ID = "trial_used_last_hardware_id"
    const val KEY_TRIAL_PENDING_KEY = "trial_pending_key"
    const val KEY_TRIAL_EXPIRES_AT_MS = "trial_expires_at_ms"
    const val KEY_TRIAL_STARTED_AT_MS = "trial_started_at_ms"
    const val KEY_LICENSE_UUID = "license_uuid"
    const val KEY_LICENSE_CERTIFICATE = "license_certificate"
    const val KEY_LICENSE_HARDWARE_ID = "license_hardware_id"
    const val KEY_LICENSE_TYPE = "license_type"
    const val KEY_LICENSE_LAST4 = "license_last4"
    const val KEY_LAST_LICENSE_CHECK_DAY = "last_license_check_day"
    const val KEY_LICENSE_MODE = "license_mode"
    const val KEY_RENTAL_UNTIL_MS = "rental_until_ms"
    const val KEY_MAINTENANCE_MODE = "maintenance_mode"
    /**
     * Two pricing schemes coexist: a single seconds-per-coin rate and separate minute amounts per
     * coin denomination. Their defaults are declared further down under the matching DEFAULT_
     * names.
     */
    const val KEY_SECONDS_PER_COIN = "seconds_per_coin"
    const val KEY_MINUTES_PER_1_COIN = "minutes_per_1_coin"
    const val KEY_MINUTES_PER_5_COIN = "minutes_per_5_coin"
    const val KEY_MINUTES_PER_10_COIN = "minutes_per_10_coin"
    const val KEY_MINUTES_PER_20_COIN = "minutes_per_20_coin"
    const val KEY_CLOSING_TIME_ENABLED = "closing_time_enabled"
    const val KEY_CLOSING_TIME_HOUR = "closing_time_hour"
    const val KEY_CLOSING_TIME_MINUTE = "closing_time_minute"
    const val KEY_OPENING_TIME_HOUR = "opening_time_hour"
    const val KEY_OPENING_TIME_MINUTE = "opening_time_minute"
    const val KEY_INSERT_COIN_SOUND_ENABLED = "insert_coin_sound_enabled"
    const val KEY_INSERT_COIN_SOUND_URI = "insert_coin_sound_uri"
    const val KEY_INSERT_COIN_SOUND_NAME = "insert_coin_sound_name"
    const val KEY_INSERT_COIN_SOUND_SIZE = "insert_coin_sound_size"
    const val KEY_LOCKED_SOUND_LOOP_ENABLED = "locked_sound_loop_enabled"
    const val KEY_LOCKED_SOUND_URI = "locked_sound_uri"
    const val KEY_LOCKED_SOUND_ENABLED = "locked_sound_enabled"
    const val KEY_LOCKED_SOUND_NAME = "locked_sound_name"
    const val KEY_LOCKED_SOUND_SIZE = "locked_sound_size"
    const val KEY_TIMELEFT_SOUND_ENABLED = "timeleft_sound_enabled"
    const val KEY_TIMELEFT_SOUND_VOICE = "timeleft_sound_voice"
    const val KEY_COIN_DONE_MS = "coin_done_ms"
    const val KEY_FREE_TIME_MINUTES = "free_time_minutes"
    const val KEY_FREE_TIME_ENABLED = "free_time_enabled"
    const val KEY_FREE_TIME_USED = "free_time_used"
    const val KEY_TASK_LIMIT_ENABLED = "task_limit_enabled"
    const val KEY_TASK_LIMIT_COUNT = "task_limit_count"
    const val KEY_APP_GROUPS_ENABLED = "app_groups_enabled"
    const val KEY_APP_GROUPS_LEFT_POSITION_ENABLED = "app_groups_left_position_enabled"
    const val KEY_APP_GROUPS_JSON = "app_groups_json"
    const val KEY_APP_GROUP_ASSIGNMENTS_JSON = "app_group_assignments_json"
    const val KEY_DEEP_FREEZE_ENABLED = "deep_freeze_enabled"
    const val KEY_DEEP_FREEZE_DELAY_SECONDS = "deep_freeze_delay_seconds"
    const val KEY_DEEP_FREEZE_PENDING_RESET_AT_MS = "deep_freeze_pending_reset_at_ms"
    const val KEY_DEEP_FREEZE_REMOVE_ACCOUNTS_ENABLED = "deep_freeze_remove_accounts_enabled"
    const val KEY_DEEP_FREEZE_CLEAR_APP_DATA_ENABLED = "deep_freeze_clear_app_data_enabled"
    const val KEY_DEEP_FREEZE_DEBUG_TOASTS_ENABLED = "deep_freeze_debug_toasts_enabled"
    const val KEY_DEEP_FREEZE_CLEAR_APP_DATA_PACKAGES = "deep_freeze_clear_app_data_packages"
    const val KEY_DEFAULT_LAUNCHER_ENABLED = "default_launcher_enabled"
    const val KEY_CLEAR_DATA_ON_STOP_APP_ENABLED = "clear_data_on_stop_app_enabled"
    const val KEY_APP_LOGS_ENABLED = "app_logs_enabled"
    const val KEY_NO_SLEEP_ENABLED = "no_sleep_enabled"
    const val KEY_EXTERNAL_LOCK_SHOW_ADMIN_ACCESS = "external_lock_show_admin_access"
    const val KEY_EXTERNAL_LOCK_BANNER_ENABLED = "external_lock_banner_enabled"
    const val KEY_EXTERNAL_LOCK_BANNER_URI = "external_lock_banner_uri"
    const val KEY_EXTERNAL_LOCK_BANNER_NAME = "external_lock_banner_name"
    const val KEY_EXTERNAL_LOCK_BANNER_SIZE = "external_lock_banner_size"
    const val KEY_EXTERNAL_LOCK_BANNER_LANDSCAPE_URI = "external_lock_banner_landscape_uri"
    const val KEY_EXTERNAL_LOCK_BANNER_LANDSCAPE_NAME = "external_lock_banner_landscape_name"
    const val KEY_EXTERNAL_LOCK_BANNER_LANDSCAPE_SIZE = "external_lock_banner_landscape_size"
    const val KEY_EXTERNAL_LOCK_BANNER_PORTRAIT_URI = "external_lock_banner_portrait_uri"
    const val KEY_EXTERNAL_LOCK_BANNER_PORTRAIT_NAME = "external_lock_banner_portrait_name"
    const val KEY_EXTERNAL_LOCK_BANNER_PORTRAIT_SIZE = "external_lock_banner_portrait_size"
    const val KEY_EXTERNAL_LOCK_BANNER_LANDSCAPE_ITEMS = "external_lock_banner_landscape_items"
    const val KEY_EXTERNAL_LOCK_BANNER_PORTRAIT_ITEMS = "external_lock_banner_portrait_items"
    const val KEY_OVERLAY_SNOOZE_UNTIL_MS = "overlay_snooze_until_ms"
    const val KEY_OVERLAY_PERMISSION_LAST_PROMPT_MS = "overlay_permission_last_prompt_ms"
    const val KEY_PORTAL_FOREGROUND = "portal_foreground"
    const val KEY_ADMIN_FOREGROUND = "admin_foreground"
    const val KEY_ADMIN_SESSION_UNTIL_MS = "admin_session_until_ms"
    const val KEY_EXTERNAL_ACTIVITY_ALLOW_UNTIL_MS = "external_activity_allow_until_ms"
    /**
     * The _US suffix marks microseconds, unlike the _MS keys around it; the defaults below are
     * 60,000 us (60 ms) for the minimum gap and 3,000 us (3 ms) for debounce.
     */
    const val KEY_MIN_VALID_GAP_US = "min_valid_gap_us"
    const val KEY_DEBOUNCE_US = "debounce_us"
    const val KEY_HEARTBEAT_TIMEOUT_MS = "heartbeat_timeout_ms"
    const val KEY_LAST_HEARTBEAT_MS = "last_heartbeat_ms"
    const val KEY_BLE_CONNECTED = "ble_connected"
    /**
     * The start-time keys are paired with coin totals for the daily, weekly and monthly windows;
     * the yearly total has no matching start key here.
     */
    const val KEY_INCOME_DAILY_START_MS = "income_daily_start_ms"
    const val KEY_INCOME_DAILY_COINS = "income_daily_coins"
    const val KEY_INCOME_WEEKLY_START_MS = "income_weekly_start_ms"
    const val KEY_INCOME_WEEKLY_COINS = "income_weekly_coins"
    const val KEY_INCOME_MONTHLY_START_MS = "income_monthly_start_ms"
    const val KEY_INCOME_MONTHLY_COINS = "income_monthly_coins"
    const val KEY_INCOME_YEARLY_COINS = "income_yearly_coins"
    const val KEY_INSERT_COIN_DIALOG_VISIBLE = "insert_coin_dialog_visible"
    const val KEY_INSERT_COIN_PAUSED_REMAINING_MS = "insert_coin_paused_remaining_ms"
    const val KEY_INSERT_COIN_DIALOG_THEME_ENABLED = "insert_coin_dialog_theme_enabled"
    const val KEY_INSERT_COIN_DIALOG_THEME_URI = "insert_coin_dialog_theme_uri"
    const val KEY_INSERT_COIN_DIALOG_THEME_NAME = "insert_coin_dialog_theme_name"
    const val KEY_INSERT_COIN_DIALOG_THEME_SIZE = "insert_coin_dialog_theme_size"
    const val KEY_PLEASE_WAIT_DIALOG_THEME_ENABLED = "please_wait_dialog_theme_enabled"
    const val KEY_PLEASE_WAIT_DIALOG_THEME_URI = "please_wait_dialog_theme_uri"
    const val KEY_PLEASE_WAIT_DIALOG_THEME_NAME = "please_wait_dialog_theme_name"
    const val KEY_PLEASE_WAIT_DIALOG_THEME_SIZE = "please_wait_dialog_theme_size"
    const val KEY_INSERT_COIN_DIALOG_WIDTH_PERCENT = "insert_coin_dialog_width_percent"
    const val KEY_INSERT_COIN_DIALOG_HEIGHT_PERCENT = "insert_coin_dialog_height_percent"
    const val KEY_INSERT_COIN_DIALOG_WIDTH_DP = "insert_coin_dialog_width_dp"
    const val KEY_INSERT_COIN_DIALOG_HEIGHT_DP = "insert_coin_dialog_height_dp"
    const val KEY_PLEASE_WAIT_DIALOG_WIDTH_PERCENT = "please_wait_dialog_width_percent"
    const val KEY_PLEASE_WAIT_DIALOG_HEIGHT_PERCENT = "please_wait_dialog_height_percent"
    const val KEY_INSERT_COIN_DIALOG_COUNT_COLOR = "insert_coin_dialog_count_color"
    const val KEY_FLOATING_TIMER_OVERLAY_ENABLED = "floating_timer_overlay_enabled"
    const val KEY_FLOATING_TIMER_OVERLAY_SIZE = "floating_timer_overlay_size"
    const val KEY_FLOATING_TIMER_X = "floating_timer_x"
    const val KEY_FLOATING_TIMER_Y = "floating_timer_y"
    const val KEY_API_BASE_URL = "api_base_url"
    const val KEY_WIFI_BASE_URL = "wifi_base_url"
    const val KEY_WIFI_DEVICE_ID = "wifi_device_id"
    const val KEY_VENDO_TIMER_MODE = "vendo_timer_mode"
    const val KEY_PULSE_COMMUNICATION_MODE = "pulse_communication_mode"
    const val KEY_KIOSK_ENFORCE = "kiosk_enforce"
    const val KEY_BLE_LOCK_ENFORCE = "ble_lock_enforce"
    const val KEY_APP_UPDATE_MANIFEST_URL = "app_update_manifest_url"
    const val KEY_PRODUCTION_TYPE = "production_type"
    const val KEY_CENTRALIZE_SESSION_ACTIVE = "centralize_session_active"
    const val KEY_CENTRALIZE_SESSION_OWNER = "centralize_session_owner"
    const val KEY_CLOUD_DEVICE_ID = "cloud_device_id"
    const val KEY_CLOUD_LICENSE_KEY = "cloud_license_key"
    const val KEY_CLOUD_ACTIVE_FULL_NAME = "cloud_active_full_name"
    const val KEY_CLOUD_ACTIVE_USERNAME = "cloud_active_username"
    const val KEY_LAST_LICENSE_ONLINE_SYNC_MS = "last_license_online_sync_ms"
    const val KEY_CLOUD_MEMBER_UID = "cloud_member_uid"
    const val KEY_SOCIAL_NETFLIX_ENABLED = "social_netflix_enabled"
    const val KEY_SOCIAL_NETFLIX_EMAIL = "social_netflix_email"
    const val KEY_SOCIAL_NETFLIX_PASSWORD = "social_netflix_password"
    const val KEY_SOCIAL_NETFLIX_MEMBER_ID = "social_netflix_member_id"
    const val KEY_SOCIAL_LIVE_TV_ENABLED = "social_live_tv_enabled"
    const val KEY_OPEN_TASK_PACKAGES = "open_task_packages"
    const val KEY_AUTO_SHUTDOWN_ENABLED = "auto_shutdown_enabled"
    const val KEY_AUTO_SHUTDOWN_GRACE_MINUTES = "auto_shutdown_grace_minutes"
    const val KEY_PORTAL_TITLE = "portal_title"
    const val KEY_PORTAL_TITLE_COLOR = "portal_title_color"
    const val KEY_PORTAL_TITLE_FONT_SIZE_SP = "portal_title_font_size_sp"
    const val KEY_PORTAL_TITLE_FONT_STYLE = "portal_title_font_style"
    const val KEY_PORTAL_SHOW_VOLUME = "portal_show_volume"
    const val KEY_NO_SLEEP_PORTAL_ENABLED = "no_sleep_portal_enabled"
    const val KEY_PORTAL_BACKGROUND_PORTRAIT_URI = "portal_background_portrait_uri"
    const val KEY_PORTAL_BACKGROUND_PORTRAIT_NAME = "portal_background_portrait_name"
    const val KEY_PORTAL_BACKGROUND_PORTRAIT_SIZE = "portal_background_portrait_size"
    const val KEY_PORTAL_BACKGROUND_LANDSCAPE_URI = "portal_background_landscape_uri"
    const val KEY_PORTAL_BACKGROUND_LANDSCAPE_NAME = "portal_background_landscape_name"
    const val KEY_PORTAL_BACKGROUND_LANDSCAPE_SIZE = "portal_background_landscape_size"
    const val KEY_PORTAL_LANDSCAPE_ENABLED = "portal_landscape_enabled"
    const val KEY_PORTAL_TRANSPARENT_CARD = "portal_transparent_card"
    const val KEY_GAME_MENU_WALLPAPER_PATH = "game_menu_wallpaper_path"
    const val KEY_GAME_MENU_APP_CARD_BACKGROUND_PATH = "game_menu_app_card_background_path"
    const val KEY_GAME_MENU_SIDEBAR_BACKGROUND_PATH = "game_menu_sidebar_background_path"
    const val KEY_GAME_MENU_STYLE = "game_menu_style"
    const val KEY_GAME_MENU_CARD_SIZE_PERCENT = "game_menu_card_size_percent"
    const val KEY_GAME_MENU_BUTTON_HEIGHT_DP = "game_menu_button_height_dp"
    const val KEY_GAME_MENU_BUTTON_GAP_DP = "game_menu_button_gap_dp"
    const val KEY_GAME_MENU_SIDEBAR_WIDTH_DP = "game_menu_sidebar_width_dp"
    const val KEY_GAME_MENU_SIDEBAR_CONTAINER_WIDTH_DP = "game_menu_sidebar_container_width_dp"
    const val KEY_SMART_CHARGING_ENABLED = "smart_charging_enabled"
    const val KEY_SMART_CHARGING_INTERNAL_ENABLED = "smart_charging_internal_enabled"
    const val KEY_SMART_CHARGING_TRANSPORT = "smart_charging_transport"
    const val KEY_SMART_CHARGING_START_PERCENT = "smart_charging_start_percent"
    const val KEY_SMART_CHARGING_STOP_PERCENT = "smart_charging_stop_percent"
    const val KEY_SMART_CHARGING_DEVICE_NAME = "smart_charging_device_name"
    const val KEY_SMART_CHARGING_DEVICE_ADDRESS = "smart_charging_device_address"
    const val KEY_SMART_CHARGING_WIFI_BASE_URL = "smart_charging_wifi_base_url"
    const val KEY_SMART_CHARGING_WIFI_DEVICE_ID = "smart_charging_wifi_device_id"
    const val KEY_SMART_CHARGING_WIFI_DEVICE_NAME = "smart_charging_wifi_device_name"
    const val KEY_SMART_CHARGING_NO_RELAY_ENABLED = "smart_charging_no_relay_enabled"
    const val KEY_SMART_CHARGING_RELAY_PIN = "smart_charging_relay_pin"
    const val KEY_SMART_CHARGING_RELAY_ACTIVE_HIGH = "smart_charging_relay_active_high"
    const val KEY_SMART_CHARGING_CENTRALIZE_ENABLED = "smart_charging_centralize_enabled"
    const val KEY_SMART_CHARGING_CONNECTED = "smart_charging_connected"
    const val KEY_SMART_CHARGING_CHARGING_ACTIVE = "smart_charging_charging_active"
    const val KEY_SMART_CHARGING_EXTERNAL_LOCK_ASSERTED = "smart_charging_external_lock_asserted"
    const val KEY_SMART_CHARGING_LAST_HEARTBEAT_MS = "smart_charging_last_heartbeat_ms"
    const val KEY_SMART_CHARGING_DEVICE_CHARGING_ACTIVE = "smart_charging_device_charging_active"
    const val KEY_SMART_CHARGING_BLE_COMMAND_TIMEOUT_SECONDS = "smart_charging_ble_command_timeout_seconds"

    /**
     * Allowed values for the mode-style keys above. They are plain strings, so code that compares
     * a stored value against them must match the exact text, including case.
     */
    const val PRODUCTION_TYPE_VENDO = "vendo"
    const val PRODUCTION_TYPE_CENTRALIZE = "centralize"
    const val PRODUCTION_TYPE_CLOUD_MEMBER = "cloud_member"
    const val LICENSE_MODE_TRIAL = "trial"
    const val LICENSE_MODE_PAID = "paid"
    const val LICENSE_MODE_SERVER = "server"
    const val VENDO_TIMER_MODE_INTERNAL = "internal"
    const val VENDO_TIMER_MODE_EXTERNAL = "external"
    /**
     * The pulse link and the smart charging link use the same "ble" and "wifi" text but are
     * separate constants, so each setting can change its own values without affecting the other.
     */
    const val PULSE_COMMUNICATION_MODE_BLE = "ble"
    const val PULSE_COMMUNICATION_MODE_WIFI = "wifi"
    const val SMART_CHARGING_TRANSPORT_BLE = "ble"
    const val SMART_CHARGING_TRANSPORT_WIFI = "wifi"
    const val GAME_MENU_STYLE_DEFAULT = "default"
    const val GAME_MENU_STYLE_SWIPE = "swipe"
    /**
     * One const val may take the value of another because both are known at compile time; the
     * default transport is therefore the literal "ble".
     */
    const val DEFAULT_SMART_CHARGING_TRANSPORT = SMART_CHARGING_TRANSPORT_BLE
    const val DEFAULT_SMART_CHARGING_START_PERCENT = 25
    const val DEFAULT_SMART_CHARGING_STOP_PERCENT = 90
    const val DEFAULT_SMART_CHARGING_RELAY_PIN = 5
    const val DEFAULT_SMART_CHARGING_BLE_COMMAND_TIMEOUT_SECONDS = 4
    const val DEFAULT_GAME_MENU_SIDEBAR_WIDTH_DP = 230
    const val DEFAULT_GAME_MENU_SIDEBAR_CONTAINER_WIDTH_DP = 230
    const val DEFAULT_GAME_MENU_CARD_SIZE_PERCENT = 100
    const val DEFAULT_GAME_MENU_BUTTON_HEIGHT_DP = 58
    const val DEFAULT_GAME_MENU_BUTTON_GAP_DP = 14
    const val FLOATING_TIMER_SIZE_SMALL = "small"
    const val FLOATING_TIMER_SIZE_MEDIUM = "medium"
    const val FLOATING_TIMER_SIZE_LARGE = "large"
    const val DEFAULT_FLOATING_TIMER_SIZE = FLOATING_TIMER_SIZE_MEDIUM
    const val INSERT_COIN_DIALOG_COUNT_COLOR_WHITE = "white"
    const val INSERT_COIN_DIALOG_COUNT_COLOR_RED = "red"
    const val INSERT_COIN_DIALOG_COUNT_COLOR_GREEN = "green"
    const val INSERT_COIN_DIALOG_COUNT_COLOR_BLUE = "blue"
    const val INSERT_COIN_DIALOG_COUNT_COLOR_CYAN = "cyan"
    const val INSERT_COIN_DIALOG_COUNT_COLOR_BROWN = "brown"
    const val DEFAULT_INSERT_COIN_DIALOG_COUNT_COLOR = INSERT_COIN_DIALOG_COUNT_COLOR_WHITE
    const val TIMELEFT_VOICE_MALE = "male"
    const val TIMELEFT_VOICE_FEMALE = "female"

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms in a day. The L suffixes keep every product in Long; the
     * monthly window is 2,592,000,000 ms, which is larger than Int's maximum of 2,147,483,647 and
     * would overflow if computed in Int.
     */
    const val WINDOW_DAILY_MS = 24L * 60L * 60L * 1000L
    /**
     * 7 days = 604,800,000 ms.
     */
    const val WINDOW_WEEKLY_MS = 7L * WINDOW_DAILY_MS
    /**
     * A fixed 30-day span rather than a calendar month, so window edges drift relative to month
     * boundaries.
     */
    const val WINDOW_MONTHLY_MS = 30L * WINDOW_DAILY_MS
    /**
     * 3 * 60 * 60 * 1000 = 10,800,000 ms, three hours of trial.
     */
    const val TRIAL_DURATION_MS = 3L * 60L * 60L * 1000L
    /**
     * One coin buys 60 seconds under the per-coin rate unless the stored setting overrides it.
     */
    const val DEFAULT_SECONDS_PER_COIN = 60
    /**
     * Evaluates to 5 minutes for the smallest coin.
     */
    const val DEFAULT_MINUTES_PER_1_COIN = 1 * 5
    const val DEFAULT_MINUTES_PER_5_COIN = 60
    const val DEFAULT_MINUTES_PER_10_COIN = 300
    /**
     * 24 * 60 = 1,440 minutes, a full day for the largest coin.
     */
    const val DEFAULT_MINUTES_PER_20_COIN = 24 * 60
    /**
     * With opening at 00:00 and closing at 20:00, isPastClosingTime reports closed from minute
     * 1,200 up to midnight and open from midnight until 20:00.
     */
    const val DEFAULT_OPENING_TIME_HOUR = 0
    const val DEFAULT_OPENING_TIME_MINUTE = 0
    const val DEFAULT_CLOSING_TIME_HOUR = 20
    const val DEFAULT_CLOSING_TIME_MINUTE = 0
    /**
     * Stored as an Int, unlike the Long heartbeat timeout just below.
     */
    const val DEFAULT_COIN_DONE_MS = 180
    /**
     * 12,000 ms = 12 seconds.
     */
    const val DEFAULT_HEARTBEAT_TIMEOUT_MS = 12_000L
    const val DEFAULT_MIN_VALID_GAP_US = 60_000
    const val DEFAULT_DEBOUNCE_US = 3_000
    const val DEFAULT_AUTO_SHUTDOWN_GRACE_MINUTES = 1
    /**
     * 15 seconds of delay; the key name marks this value in seconds, not milliseconds.
     */
    const val DEFAULT_DEEP_FREEZE_DELAY_SECONDS = 15
    const val DEFAULT_DEEP_FREEZE_CLEAR_APP_DATA_ENABLED = true
    const val DEFAULT_WIFI_BASE_URL = "http://192.168.1.50"
    const val DEFAULT_API_BASE_URL = "https://kiosk-api.example"
    /**
     * The same three hours as the trial length, 10,800,000 ms.
     */
    const val LICENSE_LAST_ONLINE_INTERVAL_MS = 3L * 60L * 60L * 1000L
    /**
     * 4 seconds per banner slide.
     */
    const val EXTERNAL_LOCK_BANNER_SLIDE_INTERVAL_MS = 4_000L
    /**
     * At most three banner items.
     */
    const val EXTERNAL_LOCK_BANNER_MAX_ITEMS = 3
    const val DEFAULT_LOCKED_SOUND_LOOP_ENABLED = true
    /**
     * 2 * 60 * 1000 = 120,000 ms, two minutes.
     */
    const val TIMELEFT_ALERT_THRESHOLD_MS = 2L * 60L * 1000L
    const val DEFAULT_PORTAL_TITLE = "iPlay Kiosk"
    /**
     * A #RRGGBB hex string; FFFFFF is white.
     */
    const val DEFAULT_PORTAL_TITLE_COLOR = "#FFFFFF"
    const val DEFAULT_PORTAL_TITLE_FONT_SIZE_SP = 20
    const val DEFAULT_PORTAL_TITLE_FONT_STYLE = "Default Bold"
    const val DEFAULT_FREE_TIME_MINUTES = 5
    const val DEFAULT_TASK_LIMIT_COUNT = 3

    /**
     * Returns true when closing is enabled and the current minute of the day lies outside the open
     * period from opening time up to closing time. The opening minute counts as open and the
     * closing minute counts as closed. Equal opening and closing times mean always open. Hours and
     * minutes are not range-checked, so values past 23:59 push the boundary beyond the last minute
     * of the day.
     */
    fun isPastClosingTime(
        enabled: Boolean,
        closingHour: Int,
        closingMinute: Int,
        nowMs: Long,
        openingHour: Int = DEFAULT_OPENING_TIME_HOUR,
        openingMinute: Int = DEFAULT_OPENING_TIME_MINUTE
    ): Boolean {
        // A disabled closing time never locks anything, whatever the hours are.
        if (!enabled) return false
        // Calendar.getInstance uses the device's default time zone, so the same nowMs can yield
        // different local hours on devices set to different zones.
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMs }
        // Minute of the day from 0 to 1,439; seconds are dropped, so 19:59:59 gives 1,199 and is
        // still before a 20:00 close.
        val nowMinutes = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // Both bounds are turned into minutes after midnight; for example 08:30 becomes 510.
        val openingMinutes = openingHour * 60 + openingMinute
        val closingMinutes = closingHour * 60 + closingMinute
        // A zero-length period is treated as always open rather than always closed; without this
        // return, the first branch would report closed at every minute, because every minute is
        // either below or at least the shared bound.
        if (openingMinutes == closingMinutes) return false
        // When opening is later than closing, the open period wraps past midnight.
        return if (openingMinutes < closingMinutes) {
            // Same-day period. With opening 08:00 (480) and closing 20:00 (1,200): 07:59 gives 479
            // < 480, closed; 12:00 gives 720, open; 20:00 gives 1,200 >= 1,200, closed.
            nowMinutes < openingMinutes || nowMinutes >= closingMinutes
        } else {
            // Overnight period. With opening 22:00 (1,320) and closing 02:00 (120): 03:00 gives
            // 180, which is >= 120 and < 1,320, closed; 23:00 gives 1,380, open; 01:00 gives 60 <
            // 120, open.
            nowMinutes >= closingMinutes && nowMinutes < openingMinutes
        }
    }
}
