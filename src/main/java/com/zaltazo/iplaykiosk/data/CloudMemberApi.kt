/*
 * Calls a cloud member service over HTTP for kiosk accounts: it registers and logs in users,
 * fetches the minutes-per-peso rate, and logs out or syncs a user's remaining seconds. Each public
 * call checks its inputs, normalizes the identifiers, builds a JSON body and hands it to
 * postJsonWithFallback. That method tries several API roots from apiRootCandidates in order, and
 * postJson sends each single POST. The status code and the JSON "code" field are then mapped onto
 * a sealed result class specific to that call. Every exception is caught and returned as a
 * NetworkError, so none of the public calls throws.
 */
package com.zaltazo.iplaykiosk.data

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

// Error codes: DEVICE_NOT_ALLOWED, INVALID_LICENSE_KEY, USERNAME_EXISTS, DEVICE_LIMIT_REACHED.
object CloudMemberApi {
    /**
     * Used by resolveApiBaseUrl and apiRootCandidates whenever the caller's base URL is null or
     * blank after trimming.
     */
    private const val DEFAULT_BASE_URL = "https://kiosk-api.example"

    /**
     * Outcome of registerUser: one object per server error code it recognizes, InvalidInput for a
     * local check failure, and NetworkError for anything else, carrying a short detail string.
     */
    sealed class RegisterResult {
        object Success : RegisterResult()
        object DeviceNotAllowed : RegisterResult()
        object InvalidLicenseKey : RegisterResult()
        object UsernameExists : RegisterResult()
        object DeviceLimitReached : RegisterResult()
        object InvalidInput : RegisterResult()
        data class NetworkError(val detail: String? = null) : RegisterResult()
    }

    sealed class LoginResult {
        /**
         * Only produced from a 2xx reply whose granted_seconds is above zero.
         */
        data class Success(
            val grantedSeconds: Long,
            val username: String,
            val fullName: String
        ) : LoginResult()
        object DeviceNotAllowed : LoginResult()
        object InvalidLicenseKey : LoginResult()
        object NoTimeLeft : LoginResult()
        object InvalidCredentials : LoginResult()
        object DeviceLimitReached : LoginResult()
        object UserDisabled : LoginResult()
        object UserAlreadyLoggedIn : LoginResult()
        object InvalidInput : LoginResult()
        data class NetworkError(val detail: String? = null) : LoginResult()
    }

    /**
     * Outcome of fetchTimeRate; Success only carries a rate the server returned as greater than
     * zero.
     */
    sealed class TimeRateResult {
        data class Success(val minutesPerPeso: Int) : TimeRateResult()
        object DeviceNotAllowed : TimeRateResult()
        object InvalidLicenseKey : TimeRateResult()
        object DeviceLimitReached : TimeRateResult()
        object InvalidInput : TimeRateResult()
        data class NetworkError(val detail: String? = null) : TimeRateResult()
    }

    sealed class LogoutResult {
        object Success : LogoutResult()
        object DeviceNotAllowed : LogoutResult()
        object InvalidLicenseKey : LogoutResult()
        object UserNotFound : LogoutResult()
        object DeviceLimitReached : LogoutResult()
        object InvalidInput : LogoutResult()
        data class NetworkError(val detail: String? = null) : LogoutResult()
    }

    /**
     * Outcome of syncRemainingTime. Unlike LogoutResult, it also maps USER_ALREADY_LOGGED_IN.
     */
    sealed class SyncRemainingResult {
        object Success : SyncRemainingResult()
        object DeviceNotAllowed : SyncRemainingResult()
        object InvalidLicenseKey : SyncRemainingResult()
        object UserNotFound : SyncRemainingResult()
        object UserAlreadyLoggedIn : SyncRemainingResult()
        object DeviceLimitReached : SyncRemainingResult()
        object InvalidInput : SyncRemainingResult()
        data class NetworkError(val detail: String? = null) : SyncRemainingResult()
    }

    fun registerUser(
        baseUrl: String?,
        memberUid: String,
        deviceId: String,
        licenseKey: String,
        username: String,
        fullName: String,
        password: String?
    ): RegisterResult {
        // Password is not checked here, and a null password is sent as an empty string.
        if (memberUid.isBlank() || deviceId.isBlank() || licenseKey.isBlank() || username.isBlank() || fullName.isBlank()) {
            return RegisterResult.InvalidInput
        }

        return try {
            val resolvedBaseUrl = resolveApiBaseUrl(baseUrl)
            // member_uid and device_id are trimmed and upper-cased with Locale.US, so " ab12 " is
            // sent as "AB12". The license key, username and full name are only trimmed.
            val payload = JSONObject()
                .put("member_uid", memberUid.trim().uppercase(Locale.US))
                .put("device_id", deviceId.trim().uppercase(Locale.US))
                .put("license_key", licenseKey.trim())
                .put("username", username.trim())
                .put("full_name", fullName.trim())
                .put("password", password?.trim().orEmpty())

            // A null result means no API root produced a response.
            val response = postJsonWithFallback(resolvedBaseUrl, "v1/cloud/register-user", payload) ?: return RegisterResult.NetworkError("No response")

            // Any 2xx status counts as success, and the body is not inspected.
            if (response.code in 200..299) {
                RegisterResult.Success
            } else {
                // optString returns "" for a missing or unparsable code, so an unknown reply such
                // as status 500 with no code becomes NetworkError("HTTP 500").
                when (response.body.optString("code")) {
                    "DEVICE_NOT_ALLOWED" -> RegisterResult.DeviceNotAllowed
                    "INVALID_LICENSE_KEY" -> RegisterResult.InvalidLicenseKey
                    "USERNAME_EXISTS" -> RegisterResult.UsernameExists
                    "DEVICE_LIMIT_REACHED" -> RegisterResult.DeviceLimitReached
                    else -> RegisterResult.NetworkError("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            // Covers a malformed URL, timeouts and connection failures thrown from postJson. The
            // message may be null.
            RegisterResult.NetworkError(e.message)
        }
    }

    /**
     * Same input checks, normalization and fallback flow as registerUser, but fullName is not
     * required or sent. Success carries the server-granted seconds.
     */
    fun loginUser(
        baseUrl: String?,
        memberUid: String,
        deviceId: String,
        licenseKey: String,
        username: String,
        password: String?
    ): LoginResult {
        if (memberUid.isBlank() || deviceId.isBlank() || licenseKey.isBlank() || username.isBlank()) {
            return LoginResult.InvalidInput
        }

        return try {
            val resolvedBaseUrl = resolveApiBaseUrl(baseUrl)
            val payload = JSONObject()
                .put("member_uid", memberUid.trim().uppercase(Locale.US))
                .put("device_id", deviceId.trim().uppercase(Locale.US))
                .put("license_key", licenseKey.trim())
                .put("username", username.trim())
                .put("password", password?.trim().orEmpty())

            val response = postJsonWithFallback(resolvedBaseUrl, "v1/cloud/login-user", payload) ?: return LoginResult.NetworkError("No response")
            if (response.code in 200..299) {
                // A missing granted_seconds reads as 0. Together with the check below, a 2xx reply
                // without time becomes NoTimeLeft rather than Success.
                val grantedSeconds = response.body.optLong("granted_seconds", 0L)
                val user = response.body.optJSONObject("user")
                val fullName = user?.optString("full_name").orEmpty()
                // Falls back to the trimmed input username when the reply has no user object or a
                // blank username.
                val resolvedUsername = user?.optString("username").orEmpty().ifBlank { username.trim() }
                if (grantedSeconds > 0L) {
                    LoginResult.Success(grantedSeconds, resolvedUsername, fullName)
                } else {
                    LoginResult.NoTimeLeft
                }
            } else {
                when (response.body.optString("code")) {
                    "DEVICE_NOT_ALLOWED" -> LoginResult.DeviceNotAllowed
                    "INVALID_LICENSE_KEY" -> LoginResult.InvalidLicenseKey
                    "NO_TIME_LEFT" -> LoginResult.NoTimeLeft
                    "INVALID_CREDENTIALS" -> LoginResult.InvalidCredentials
                    "DEVICE_LIMIT_REACHED" -> LoginResult.DeviceLimitReached
                    "USER_DISABLED" -> LoginResult.UserDisabled
                    "USER_ALREADY_LOGGED_IN" -> LoginResult.UserAlreadyLoggedIn
                    else -> LoginResult.NetworkError("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            LoginResult.NetworkError(e.message)
        }
    }

    /**
     * Asks for the current minutes-per-peso rate for this member and device. No username is
     * involved.
     */
    fun fetchTimeRate(
        baseUrl: String?,
        memberUid: String,
        deviceId: String,
        licenseKey: String
    ): TimeRateResult {
        if (memberUid.isBlank() || deviceId.isBlank() || licenseKey.isBlank()) {
            return TimeRateResult.InvalidInput
        }

        return try {
            val resolvedBaseUrl = resolveApiBaseUrl(baseUrl)
            val payload = JSONObject()
                .put("member_uid", memberUid.trim().uppercase(Locale.US))
                .put("device_id", deviceId.trim().uppercase(Locale.US))
                .put("license_key", licenseKey.trim())

            val response = postJsonWithFallback(resolvedBaseUrl, "v1/cloud/time-rate", payload)
                ?: return TimeRateResult.NetworkError("No response")

            if (response.code in 200..299) {
                // Missing or non-numeric values read as 0. A rate of 0 or below is treated as a
                // bad server reply, not as success.
                val rate = response.body.optInt("minutes_per_peso", 0)
                if (rate > 0) {
                    TimeRateResult.Success(rate)
                } else {
                    TimeRateResult.NetworkError("Invalid rate from server")
                }
            } else {
                when (response.body.optString("code")) {
                    "DEVICE_NOT_ALLOWED" -> TimeRateResult.DeviceNotAllowed
                    "INVALID_LICENSE_KEY" -> TimeRateResult.InvalidLicenseKey
                    "DEVICE_LIMIT_REACHED" -> TimeRateResult.DeviceLimitReached
                    else -> TimeRateResult.NetworkError("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            TimeRateResult.NetworkError(e.message)
        }
    }

    /**
     * Sends the remaining seconds to the logout endpoint with sync_only set to false.
     */
    fun logoutUser(
        baseUrl: String?,
        memberUid: String,
        deviceId: String,
        licenseKey: String,
        username: String,
        remainingSeconds: Long
    ): LogoutResult {
        if (memberUid.isBlank() || deviceId.isBlank() || licenseKey.isBlank() || username.isBlank()) {
            return LogoutResult.InvalidInput
        }

        return try {
            val resolvedBaseUrl = resolveApiBaseUrl(baseUrl)
            val payload = JSONObject()
                .put("member_uid", memberUid.trim().uppercase(Locale.US))
                .put("device_id", deviceId.trim().uppercase(Locale.US))
                .put("license_key", licenseKey.trim())
                .put("username", username.trim())
                .put("remaining_seconds", remainingSeconds.coerceAtLeast(0L))
                .put("sync_only", false)

            val response = postJsonWithFallback(resolvedBaseUrl, "v1/cloud/logout-user", payload)
                ?: return LogoutResult.NetworkError("No response")
            if (response.code in 200..299) {
                LogoutResult.Success
            } else {
                when (response.body.optString("code")) {
                    "DEVICE_NOT_ALLOWED" -> LogoutResult.DeviceNotAllowed
                    "INVALID_LICENSE_KEY" -> LogoutResult.InvalidLicenseKey
                    "USER_NOT_FOUND" -> LogoutResult.UserNotFound
                    "DEVICE_LIMIT_REACHED" -> LogoutResult.DeviceLimitReached
                    else -> LogoutResult.NetworkError("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            LogoutResult.NetworkError(e.message)
        }
    }

    /**
     * Posts to the same logout-user endpoint as logoutUser with the same body, except that
     * sync_only is true. The server's sync_only flag is what tells the two calls apart.
     */
    fun syncRemainingTime(
        baseUrl: String?,
        memberUid: String,
        deviceId: String,
        licenseKey: String,
        username: String,
        remainingSeconds: Long
    ): SyncRemainingResult {
        if (memberUid.isBlank() || deviceId.isBlank() || licenseKey.isBlank() || username.isBlank()) {
            return SyncRemainingResult.InvalidInput
        }

        return try {
            val resolvedBaseUrl = resolveApiBaseUrl(baseUrl)
            val payload = JSONObject()
                .put("member_uid", memberUid.trim().uppercase(Locale.US))
                .put("device_id", deviceId.trim().uppercase(Locale.US))
                .put("license_key", licenseKey.trim())
                .put("username", username.trim())
                .put("remaining_seconds", remainingSeconds.coerceAtLeast(0L))
                .put("sync_only", true)

            val response = postJsonWithFallback(resolvedBaseUrl, "v1/cloud/logout-user", payload)
                ?: return SyncRemainingResult.NetworkError("No response")
            if (response.code in 200..299) {
                SyncRemainingResult.Success
            } else {
                when (response.body.optString("code")) {
                    "DEVICE_NOT_ALLOWED" -> SyncRemainingResult.DeviceNotAllowed
                    "INVALID_LICENSE_KEY" -> SyncRemainingResult.InvalidLicenseKey
                    "USER_NOT_FOUND" -> SyncRemainingResult.UserNotFound
                    "DEVICE_LIMIT_REACHED" -> SyncRemainingResult.DeviceLimitReached
                    "USER_ALREADY_LOGGED_IN" -> SyncRemainingResult.UserAlreadyLoggedIn
                    else -> SyncRemainingResult.NetworkError("HTTP ${response.code}")
                }
            }
        } catch (e: Exception) {
            SyncRemainingResult.NetworkError(e.message)
        }
    }

    private fun resolveApiBaseUrl(baseUrl: String?): String {
        val normalized = baseUrl?.trim().orEmpty().trimEnd('/')
        return if (normalized.isBlank()) DEFAULT_BASE_URL else normalized
    }

    /**
     * Status code plus parsed body. The body is an empty JSONObject when the reply was empty or
     * not JSON.
     */
    private data class HttpResult(
        val code: Int,
        val body: JSONObject
    )

    private fun apiRootCandidates(baseUrl: String): List<String> {
        val normalized = baseUrl.trim().trimEnd('/')
        if (normalized.isBlank()) {
            return listOf(DEFAULT_BASE_URL.trimEnd('/') + "/api")
        }

        /**
         * Lower-casing is only used for the suffix tests. The added roots keep the caller's
         * original casing.
         */
        val lower = normalized.lowercase(Locale.US)
        val roots = linkedSetOf<String>()
        when {
            lower.endsWith("/index.php/api") -> {
                roots.add(normalized)
                roots.add(normalized.removeSuffix("/index.php/api").trimEnd('/') + "/api")
            }
            lower.endsWith("/api") -> {
                roots.add(normalized)
                roots.add(normalized.removeSuffix("/api").trimEnd('/') + "/index.php/api")
            }
            else -> {
                roots.add(normalized + "/api")
                roots.add(normalized + "/index.php/api")
            }
        }

        // Keep direct host base as the final fallback.
        roots.add(normalized)
        /**
         * normalized is non-blank at this point, so the returned list has at least one entry.
         */
        return roots.filter { it.isNotBlank() }.map { it.trimEnd('/') }
    }

    // Tries each API root until one succeeds or answers with a known error code.
    private fun postJsonWithFallback(baseUrl: String, endpointPath: String, payload: JSONObject): HttpResult? {
        // Holds the latest response, so when no root succeeds the caller sees the last root's
        // status and body.
        var lastResult: HttpResult? = null
        for (apiRoot in apiRootCandidates(baseUrl)) {
            val response = postJson(apiRoot, endpointPath, payload)
            lastResult = response
            // The first 2xx reply wins, and later roots are not contacted.
            if (response.code in 200..299) return response

            // A recognized error code means the service itself answered, so trying another root
            // would not help. Replies without a known code, such as a 404 page, move on to the
            // next root.
            when (response.body.optString("code")) {
                "DEVICE_NOT_ALLOWED",
                "INVALID_LICENSE_KEY",
                "NO_TIME_LEFT",
                "INVALID_CREDENTIALS",
                "USERNAME_EXISTS",
                "USER_NOT_FOUND",
                "DEVICE_LIMIT_REACHED",
                "USER_DISABLED",
                "USER_ALREADY_LOGGED_IN" -> return response
            }
        }
        // Null only when the candidate list was empty.
        return lastResult
    }

    /**
     * Performs one blocking POST and returns its status and JSON body. I/O exceptions are not
     * caught here and propagate to the public call's catch.
     */
    private fun postJson(apiRoot: String, endpointPath: String, payload: JSONObject): HttpResult {
        val url = "${apiRoot.trimEnd('/')}/${endpointPath.trimStart('/')}"
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect and read each time out after 8000 ms, so one root can take up to about 16
            // seconds. The fallback loop can multiply that by the number of roots.
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            instanceFollowRedirects = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        // Writing the body sends the request. use closes the stream even if the write fails.
        connection.outputStream.use { output ->
            output.write(payload.toString().toByteArray(Charsets.UTF_8))
        }
        // For error statuses, responseCode returns the code rather than throwing, which lets error
        // bodies be read below.
        val code = connection.responseCode
        // Error bodies come from errorStream, which can be null. In that case the body text is "".
        val bodyText = (if (code in 200..299) connection.inputStream else connection.errorStream)
            ?.bufferedReader()
            ?.use { it.readText() }
            .orEmpty()
        // Non-JSON or empty bodies become an empty object, so optString("code") yields "" and
        // callers fall through to NetworkError.
        val body = runCatching { JSONObject(bodyText) }.getOrElse { JSONObject() }
        connection.disconnect()
        return HttpResult(code, body)
    }
}
