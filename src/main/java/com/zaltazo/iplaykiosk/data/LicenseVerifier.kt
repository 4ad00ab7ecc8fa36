/*
 * Client for a license server. Each public call normalizes its inputs (hardware ids uppercased,
 * license type reduced to one of three values) and builds a JSON payload. It then posts through
 * requestWithFallback, which tries the candidate API roots from apiRootCandidates one by one via
 * postJson. Finally it maps the HTTP status and the body's "code" field to a sealed or enum
 * result, and exceptions become network-error results. Two fields are shared by all calls:
 * preferredApiRoot, set after any usable response and put first in later candidate lists, and
 * requestDebugHook, which receives trace strings. Key activation needs two ordered requests:
 * verify returns a ticket that activate must echo.
 */
package com.zaltazo.iplaykiosk.data

import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object LicenseVerifier {
    /**
     * Used whenever the caller passes a null or blank base URL, both in resolveApiBaseUrl and in
     * apiRootCandidates.
     */
    private const val DEFAULT_BASE_URL = "https://license.example"
    @Volatile
    private var preferredApiRoot: String? = null
    /**
     * When non-null, it gets one-line traces: at the start of each fallback run, for each attempt,
     * and on exit. The traces carry the endpoint, roots, HTTP code, content type and API
     * code/message, but never the payload.
     */
    @Volatile
    private var requestDebugHook: ((String) -> Unit)? = null

    /**
     * Passing null turns tracing off. The hook runs synchronously on the thread making the
     * request, so a slow hook slows every attempt.
     */
    fun setRequestDebugHook(hook: ((String) -> Unit)?) {
        requestDebugHook = hook
    }

    /**
     * Returned by checkCertificate. Any 2xx status is VALID without reading the body, and unknown
     * codes or transport failures all collapse to NETWORK_ERROR.
     */
    enum class CheckResult {
        VALID,
        REVOKED,
        HARDWARE_MISMATCH,
        INVALID_CERT,
        NETWORK_ERROR,
    }

    /**
     * Differs from CheckResult by INVALID, which sendLastOnlineHeartbeat uses for
     * LICENSE_NOT_FOUND and LICENSE_TYPE_MISMATCH.
     */
    enum class HeartbeatResult {
        OK,
        REVOKED,
        HARDWARE_MISMATCH,
        INVALID_CERT,
        INVALID,
        NETWORK_ERROR,
    }

    /**
     * Returned by deactivateLicense, using the same code mapping as HeartbeatResult.
     */
    enum class DeactivateResult {
        OK,
        REVOKED,
        HARDWARE_MISMATCH,
        INVALID_CERT,
        INVALID,
        NETWORK_ERROR,
    }

    /**
     * Both fields come from optString, so a missing field becomes an empty string, not null.
     * memberLogin does not reject blank values.
     */
    data class MemberAuth(
        val memberUid: String,
        val name: String,
    )

    /**
     * One element of the server's "licenses" array. Absent strings become empty and absent counts
     * become 0, because of the optString and optInt defaults.
     */
    data class OwnedLicenseItem(
        val licenseUuid: String,
        val maskedKey: String,
        val last4: String,
        val status: String,
        val message: String,
        val action: String,
        val transferCount: Int,
        val transferLimit: Int,
    )

    /**
     * InvalidCredentials is produced only for the server code INVALID_MEMBER_LOGIN. Every other
     * failure is a NetworkError whose detail comes from buildNetworkDetail or from an exception
     * message, which may be null.
     */
    sealed class MemberLoginResult {
        data class Success(val auth: MemberAuth) : MemberLoginResult()
        object InvalidCredentials : MemberLoginResult()
        data class NetworkError(val detail: String? = null) : MemberLoginResult()
    }

    sealed class OwnedLicensesResult {
        data class Success(val memberUid: String, val licenses: List<OwnedLicenseItem>) : OwnedLicensesResult()
        object InvalidCredentials : OwnedLicensesResult()
        data class NetworkError(val detail: String? = null) : OwnedLicensesResult()
    }

    /**
     * Success is for the vendo and centralize types. CloudSuccess is only for cloud_member and
     * also carries the member uid and license key returned by the server. DeviceLimitReached holds
     * max_device_limit only when the server sent a positive number.
     */
    sealed class ActivateResult {
        data class Success(val licenseUuid: String, val certificate: String) : ActivateResult()
        data class CloudSuccess(val licenseUuid: String, val memberUid: String, val licenseKey: String, val certificate: String) : ActivateResult()
        object Invalid : ActivateResult()
        object Revoked : ActivateResult()
        object TransferLimitReached : ActivateResult()
        object AlreadyUsed : ActivateResult()
        data class DeviceLimitReached(val maxDeviceLimit: Int? = null) : ActivateResult()
        data class NetworkError(val detail: String? = null) : ActivateResult()
    }

    /**
     * Shared by transferOwnedLicense and transferLicense. The two methods map slightly different
     * code sets into it.
     */
    sealed class TransferResult {
        data class Success(val licenseUuid: String, val certificate: String) : TransferResult()
        object Invalid : TransferResult()
        object Revoked : TransferResult()
        object InvalidCert : TransferResult()
        object HardwareMismatch : TransferResult()
        object TransferLimitReached : TransferResult()
        data class NetworkError(val detail: String? = null) : TransferResult()
    }

    /**
     * body is the parsed JSON, or an empty JSONObject when the text is not a JSON object. rawBody
     * keeps the unparsed text for challenge detection, and contentType is empty when the header is
     * missing.
     */
    private data class HttpResult(
        val code: Int,
        val body: JSONObject,
        val rawBody: String,
        val contentType: String,
    )

    /**
     * SHA-256 of the MAC (colons removed, uppercase) as uppercase hex.
     */
    fun compute(mac: String): String {
        /**
         * Only colons are stripped, so "aa:bb" hashes the text "AABB", while "AA-BB" keeps its
         * dash and hashes differently.
         */
        val clean = mac.replace(":", "").uppercase(Locale.US)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(clean.toByteArray(Charsets.UTF_8))
        /**
         * Each of the 32 digest bytes is formatted as two hex digits, giving a 64-character
         * string.
         */
        return digest.joinToString("") { "%02X".format(it) }.uppercase(Locale.US)
    }

    /**
     * Removes spaces and hyphens, then uppercases: "abcd-ef12 34" becomes "ABCDEF1234". Other
     * separators, such as underscores, stay.
     */
    fun normalize(licenseKey: String): String =
        licenseKey.replace(" ", "").replace("-", "").uppercase(Locale.US)

    /**
     * Sends two requests built from the same key, hardware id, type and member uid: verify must
     * return 2xx with an activation_ticket, and that ticket is then sent to activate. Errors from
     * either step go through mapError, and the last attempted response supplies the failure
     * detail.
     */
    fun verifyAndActivate(
        baseUrl: String?,
        hardwareId: String,
        licenseKey: String,
        licenseType: String = "vendo",
        memberUid: String? = null,
    ): ActivateResult {
        val normalizedKey = normalize(licenseKey)
        // A key made only of spaces and dashes normalizes to empty and is rejected before any
        // network call.
        if (normalizedKey.isBlank()) return ActivateResult.Invalid
        val base = resolveApiBaseUrl(baseUrl)
        // An unrecognized type becomes "vendo", so the cloud_member branch below runs only for a
        // trimmed, case-insensitive "cloud_member".
        val normalizedType = normalizeLicenseType(licenseType)
        return try {
            // Updated by onAttempt for every root tried in both steps, so a null result from
            // requestWithFallback can still be described by the last response seen.
            var lastResp: HttpResult? = null
            val verifyPayload = JSONObject()
                .put("license_key", normalizedKey)
                .put("hardware_id", hardwareId.uppercase(Locale.US))
                .put("license_type", normalizedType)
                .put("member_uid", memberUid?.trim()?.uppercase(Locale.US).orEmpty())
            val verifyResp = requestWithFallback(base, "v1/license/verify", verifyPayload) { lastResp = it }
                ?: return ActivateResult.NetworkError(buildNetworkDetail("verify", lastResp))
            // requestWithFallback can hand back non-2xx responses: usable 5xx, known business
            // codes, or the final root's answer. mapError turns these into a specific result or a
            // NetworkError.
            if (verifyResp.code !in 200..299) {
                return mapError(verifyResp.body.optString("code"), verifyResp)
            }
            // optString yields empty for a missing ticket, so a 2xx verify without one ends as
            // Invalid instead of calling activate.
            val ticket = verifyResp.body.optString("activation_ticket")
            if (ticket.isBlank()) return ActivateResult.Invalid

            val activatePayload = JSONObject()
                .put("license_key", normalizedKey)
                .put("hardware_id", hardwareId.uppercase(Locale.US))
                .put("license_type", normalizedType)
                .put("member_uid", memberUid?.trim()?.uppercase(Locale.US).orEmpty())
                .put("activation_ticket", ticket)
            // Reuses lastResp, so if no response comes back here, the detail is labeled with the
            // "activate" stage.
            val activateResp = requestWithFallback(base, "v1/license/activate", activatePayload) { lastResp = it }
                ?: return ActivateResult.NetworkError(buildNetworkDetail("activate", lastResp))
            if (activateResp.code !in 200..299) {
                return mapError(activateResp.body.optString("code"), activateResp)
            }

            val licenseUuid = activateResp.body.optString("license_uuid")
            val certificate = activateResp.body.optString("certificate")
            // Required for every license type, before the cloud-specific fields are checked.
            if (licenseUuid.isBlank() || certificate.isBlank()) {
                return ActivateResult.Invalid
            }
            // For cloud_member, CloudSuccess carries the member uid and license key from the
            // response, not the caller's inputs, and both must be non-blank.
            if (normalizedType == "cloud_member") {
                val cloudMemberUid = activateResp.body.optString("member_uid")
                val cloudLicenseKey = activateResp.body.optString("license_key")
                if (cloudMemberUid.isBlank() || cloudLicenseKey.isBlank()) {
                    return ActivateResult.Invalid
                }
                ActivateResult.CloudSuccess(licenseUuid, cloudMemberUid, cloudLicenseKey, certificate)
            } else {
                ActivateResult.Success(licenseUuid, certificate)
            }
        } catch (e: Exception) {
            // Catches exceptions from URL parsing, connect/read timeouts, or I/O in postJson. Such
            // an exception also stops the remaining fallback roots from being tried.
            ActivateResult.NetworkError(e.message)
        }
    }

    /**
     * The email is trimmed and the password is sent unchanged. A 2xx response is Success even if
     * member_uid or name is missing.
     */
    fun memberLogin(baseUrl: String?, email: String, password: String): MemberLoginResult {
        val base = resolveApiBaseUrl(baseUrl)
        return try {
            var lastResp: HttpResult? = null
            val payload = JSONObject()
                .put("email", email.trim())
                .put("password", password)
            val resp = requestWithFallback(
                baseUrl = base,
                endpointPath = "v1/license/member-login",
                payload = payload,
                onAttempt = { lastResp = it },
            ) ?: return MemberLoginResult.NetworkError(buildNetworkDetail("member-login", lastResp))
            if (resp.code !in 200..299) {
                // Only this code means bad credentials. Any other non-2xx, including a usable 5xx,
                // becomes NetworkError with a detail string.
                if (resp.body.optString("code") == "INVALID_MEMBER_LOGIN") {
                    return MemberLoginResult.InvalidCredentials
                }
                return MemberLoginResult.NetworkError(buildNetworkDetail("member-login", resp))
            }
            MemberLoginResult.Success(
                MemberAuth(
                    memberUid = resp.body.optString("member_uid"),
                    name = resp.body.optString("name"),
                )
            )
        } catch (e: Exception) {
            MemberLoginResult.NetworkError(e.message)
        }
    }

    /**
     * Posts the member's credentials plus the normalized license type and hardware id, then parses
     * the returned array into OwnedLicenseItem values.
     */
    fun fetchOwnedLicenses(
        baseUrl: String?,
        email: String,
        password: String,
        licenseType: String,
        hardwareId: String,
    ): OwnedLicensesResult {
        val base = resolveApiBaseUrl(baseUrl)
        return try {
            var lastResp: HttpResult? = null
            val payload = JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("license_type", normalizeLicenseType(licenseType))
                .put("hardware_id", hardwareId.uppercase(Locale.US))
            val resp = requestWithFallback(
                baseUrl = base,
                endpointPath = "v1/license/owned-licenses",
                payload = payload,
                onAttempt = { lastResp = it },
            ) ?: return OwnedLicensesResult.NetworkError(buildNetworkDetail("owned-licenses", lastResp))
            if (resp.code !in 200..299) {
                if (resp.body.optString("code") == "INVALID_MEMBER_LOGIN") {
                    return OwnedLicensesResult.InvalidCredentials
                }
                return OwnedLicensesResult.NetworkError(buildNetworkDetail("owned-licenses", resp))
            }
            // A missing or non-array "licenses" field gives count 0, so the result is still
            // Success with an empty list.
            val arr = resp.body.optJSONArray("licenses")
            val items = mutableListOf<OwnedLicenseItem>()
            val count = arr?.length() ?: 0
            for (i in 0 until count) {
                // Elements that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                val o = arr?.optJSONObject(i) ?: continue
                items.add(
                    OwnedLicenseItem(
                        licenseUuid = o.optString("license_uuid"),
                        maskedKey = o.optString("masked_key"),
                        last4 = o.optString("last4"),
                        status = o.optString("status"),
                        message = o.optString("message"),
                        action = o.optString("action"),
                        transferCount = o.optInt("transfer_count"),
                        transferLimit = o.optInt("transfer_limit"),
                    )
                )
            }
            // Returned without checking member_uid, so it may be empty.
            OwnedLicensesResult.Success(
                memberUid = resp.body.optString("member_uid"),
                licenses = items,
            )
        } catch (e: Exception) {
            OwnedLicensesResult.NetworkError(e.message)
        }
    }

    /**
     * Activates one license chosen by uuid with the member's credentials, in a single request with
     * no ticket step. Errors go through mapError, as in verifyAndActivate.
     */
    fun activateOwnedLicense(
        baseUrl: String?,
        email: String,
        password: String,
        licenseUuid: String,
        licenseType: String,
        hardwareId: String,
    ): ActivateResult {
        val base = resolveApiBaseUrl(baseUrl)
        return try {
            var lastResp: HttpResult? = null
            val payload = JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("license_uuid", licenseUuid)
                .put("license_type", normalizeLicenseType(licenseType))
                .put("hardware_id", hardwareId.uppercase(Locale.US))
            val resp = requestWithFallback(
                baseUrl = base,
                endpointPath = "v1/license/activate-owned",
                payload = payload,
                onAttempt = { lastResp = it },
            ) ?: return ActivateResult.NetworkError(buildNetworkDetail("activate-owned", lastResp))
            if (resp.code !in 200..299) {
                return mapError(resp.body.optString("code"), resp)
            }
            // Normalized again here only to decide which response fields are required.
            val normalizedType = normalizeLicenseType(licenseType)
            if (normalizedType == "cloud_member") {
                val key = resp.body.optString("license_key")
                val memberUid = resp.body.optString("member_uid")
                val uuid = resp.body.optString("license_uuid")
                val cert = resp.body.optString("certificate")
                // All four cloud fields must be present; a 2xx response missing any of them is
                // treated as Invalid.
                if (key.isBlank() || memberUid.isBlank() || uuid.isBlank() || cert.isBlank()) {
                    ActivateResult.Invalid
                } else {
                    ActivateResult.CloudSuccess(uuid, memberUid, key, cert)
                }
            } else {
                val uuid = resp.body.optString("license_uuid")
                val cert = resp.body.optString("certificate")
                if (uuid.isBlank() || cert.isBlank()) ActivateResult.Invalid else ActivateResult.Success(uuid, cert)
            }
        } catch (e: Exception) {
            ActivateResult.NetworkError(e.message)
        }
    }

    /**
     * Always sends license_type "vendo", because the method has no type parameter. The caller's
     * credentials identify the owner, and licenseUuid selects which license moves to
     * newHardwareId.
     */
    fun transferOwnedLicense(
        baseUrl: String?,
        email: String,
        password: String,
        licenseUuid: String,
        newHardwareId: String,
        kioskHardwareId: String? = null,
        accessoryHardwareId: String? = null,
    ): TransferResult {
        val base = resolveApiBaseUrl(baseUrl)
        return try {
            var lastResp: HttpResult? = null
            val payload = JSONObject()
                .put("email", email.trim())
                .put("password", password)
                .put("license_uuid", licenseUuid)
                .put("license_type", "vendo")
                .put("new_hardware_id", newHardwareId.uppercase(Locale.US))
            // Each optional id is added only when it is non-blank after trimming, so a null and a
            // blank value both leave the key out of the payload.
            kioskHardwareId?.trim()?.takeIf { it.isNotBlank() }?.let {
                payload.put("kiosk_hardware_id", it.uppercase(Locale.US))
            }
            accessoryHardwareId?.trim()?.takeIf { it.isNotBlank() }?.let {
                payload.put("accessory_hardware_id", it.uppercase(Locale.US))
            }
            val resp = requestWithFallback(
                baseUrl = base,
                endpointPath = "v1/license/transfer-owned",
                payload = payload,
                onAttempt = { lastResp = it },
            ) ?: return TransferResult.NetworkError(buildNetworkDetail("transfer-owned", lastResp))

            if (resp.code !in 200..299) {
                // Login, type, not-found, unchanged-hardware and not-active codes all collapse to
                // Invalid. Only unlisted codes keep a detail string, as a NetworkError.
                return when (resp.body.optString("code")) {
                    "INVALID_MEMBER_LOGIN" -> TransferResult.Invalid
                    "LICENSE_TYPE_MISMATCH" -> TransferResult.Invalid
                    "LICENSE_NOT_FOUND" -> TransferResult.Invalid
                    "LICENSE_REVOKED" -> TransferResult.Revoked
                    "TRANSFER_LIMIT_REACHED" -> TransferResult.TransferLimitReached
                    "HARDWARE_UNCHANGED" -> TransferResult.Invalid
                    "HARDWARE_MISMATCH" -> TransferResult.HardwareMismatch
                    "INVALID_CERTIFICATE" -> TransferResult.InvalidCert
                    "LICENSE_NOT_ACTIVE" -> TransferResult.Invalid
                    else -> TransferResult.NetworkError(buildNetworkDetail("transfer-owned", resp))
                }
            }
            val outUuid = resp.body.optString("license_uuid")
            val outCert = resp.body.optString("certificate")
            // A 2xx response without both values is reported as Invalid, not Success.
            if (outUuid.isBlank() || outCert.isBlank()) return TransferResult.Invalid
            TransferResult.Success(outUuid, outCert)
        } catch (e: Exception) {
            TransferResult.NetworkError(e.message)
        }
    }

    /**
     * Sends no onAttempt callback, since the enum result carries no detail text.
     */
    fun checkCertificate(
        baseUrl: String?,
        hardwareId: String,
        certificate: String,
        licenseType: String = "vendo",
    ): CheckResult {
        val base = resolveApiBaseUrl(baseUrl)
        val normalizedType = normalizeLicenseType(licenseType)
        return try {
            val payload = JSONObject()
                .put("hardware_id", hardwareId.uppercase(Locale.US))
                .put("certificate", certificate)
                .put("license_type", normalizedType)
            val resp = requestWithFallback(base, "v1/license/check", payload)
                ?: return CheckResult.NETWORK_ERROR
            // Any 2xx counts as valid; the response body is not inspected.
            if (resp.code in 200..299) return CheckResult.VALID

            // The code is matched regardless of HTTP status, so a 5xx whose body carries a listed
            // code still maps to that code's result.
            when (resp.body.optString("code")) {
                "LICENSE_REVOKED" -> CheckResult.REVOKED
                "HARDWARE_MISMATCH" -> CheckResult.HARDWARE_MISMATCH
                "INVALID_CERTIFICATE" -> CheckResult.INVALID_CERT
                else -> CheckResult.NETWORK_ERROR
            }
        } catch (_: Exception) {
            CheckResult.NETWORK_ERROR
        }
    }

    /**
     * Same request shape as checkCertificate, posted to the heartbeat endpoint. Success is any 2xx
     * status.
     */
    fun sendLastOnlineHeartbeat(
        baseUrl: String?,
        hardwareId: String,
        certificate: String,
        licenseType: String = "vendo",
    ): HeartbeatResult {
        val base = resolveApiBaseUrl(baseUrl)
        val normalizedType = normalizeLicenseType(licenseType)
        return try {
            val payload = JSONObject()
                .put("hardware_id", hardwareId.uppercase(Locale.US))
                .put("certificate", certificate)
                .put("license_type", normalizedType)
            val resp = requestWithFallback(base, "v1/license/heartbeat", payload)
                ?: return HeartbeatResult.NETWORK_ERROR
            if (resp.code in 200..299) return HeartbeatResult.OK

            when (resp.body.optString("code")) {
                "LICENSE_NOT_FOUND" -> HeartbeatResult.INVALID
                "LICENSE_TYPE_MISMATCH" -> HeartbeatResult.INVALID
                "LICENSE_REVOKED" -> HeartbeatResult.REVOKED
                "HARDWARE_MISMATCH" -> HeartbeatResult.HARDWARE_MISMATCH
                "INVALID_CERTIFICATE" -> HeartbeatResult.INVALID_CERT
                else -> HeartbeatResult.NETWORK_ERROR
            }
        } catch (_: Exception) {
            HeartbeatResult.NETWORK_ERROR
        }
    }

    /**
     * force is always sent as a JSON boolean, even when false. Optional kiosk and accessory ids
     * follow the same omit-if-blank rule as the transfer calls.
     */
    fun deactivateLicense(
        baseUrl: String?,
        hardwareId: String,
        certificate: String,
        licenseType: String = "vendo",
        kioskHardwareId: String? = null,
        accessoryHardwareId: String? = null,
        force: Boolean = false,
    ): DeactivateResult {
        val base = resolveApiBaseUrl(baseUrl)
        val normalizedType = normalizeLicenseType(licenseType)
        return try {
            val payload = JSONObject()
                .put("hardware_id", hardwareId.uppercase(Locale.US))
                .put("certificate", certificate)
                .put("license_type", normalizedType)
                .put("force", force)
            kioskHardwareId?.trim()?.takeIf { it.isNotBlank() }?.let {
                payload.put("kiosk_hardware_id", it.uppercase(Locale.US))
            }
            accessoryHardwareId?.trim()?.takeIf { it.isNotBlank() }?.let {
                payload.put("accessory_hardware_id", it.uppercase(Locale.US))
            }
            val resp = requestWithFallback(base, "v1/license/deactivate", payload)
                ?: return DeactivateResult.NETWORK_ERROR
            if (resp.code in 200..299) return DeactivateResult.OK

            when (resp.body.optString("code")) {
                "LICENSE_NOT_FOUND" -> DeactivateResult.INVALID
                "LICENSE_TYPE_MISMATCH" -> DeactivateResult.INVALID
                "LICENSE_REVOKED" -> DeactivateResult.REVOKED
                "HARDWARE_MISMATCH" -> DeactivateResult.HARDWARE_MISMATCH
                "INVALID_CERTIFICATE" -> DeactivateResult.INVALID_CERT
                else -> DeactivateResult.NETWORK_ERROR
            }
        } catch (_: Exception) {
            DeactivateResult.NETWORK_ERROR
        }
    }

    /**
     * Moves a license by certificate instead of member credentials. Unlike transferOwnedLicense,
     * TRANSFER_LIMIT_REACHED is not in this mapping, so it ends as a NetworkError with a detail
     * string.
     */
    fun transferLicense(
        baseUrl: String?,
        hardwareId: String,
        newHardwareId: String,
        certificate: String,
        licenseType: String = "vendo",
        kioskHardwareId: String? = null,
        accessoryHardwareId: String? = null,
    ): TransferResult {
        val base = resolveApiBaseUrl(baseUrl)
        val normalizedType = normalizeLicenseType(licenseType)
        return try {
            var lastResp: HttpResult? = null
            val payload = JSONObject()
                .put("hardware_id", hardwareId.uppercase(Locale.US))
                .put("new_hardware_id", newHardwareId.uppercase(Locale.US))
                .put("certificate", certificate)
                .put("license_type", normalizedType)
            kioskHardwareId?.trim()?.takeIf { it.isNotBlank() }?.let {
                payload.put("kiosk_hardware_id", it.uppercase(Locale.US))
            }
            accessoryHardwareId?.trim()?.takeIf { it.isNotBlank() }?.let {
                payload.put("accessory_hardware_id", it.uppercase(Locale.US))
            }
            val resp = requestWithFallback(base, "v1/license/transfer", payload) { lastResp = it }
                ?: return TransferResult.NetworkError(buildNetworkDetail("transfer", lastResp))
            if (resp.code !in 200..299) {
                return when (resp.body.optString("code")) {
                    "LICENSE_NOT_FOUND" -> TransferResult.Invalid
                    "LICENSE_TYPE_MISMATCH" -> TransferResult.Invalid
                    "LICENSE_REVOKED" -> TransferResult.Revoked
                    "HARDWARE_UNCHANGED" -> TransferResult.Invalid
                    "HARDWARE_MISMATCH" -> TransferResult.HardwareMismatch
                    "INVALID_CERTIFICATE" -> TransferResult.InvalidCert
                    "LICENSE_NOT_ACTIVE" -> TransferResult.Invalid
                    else -> TransferResult.NetworkError(buildNetworkDetail("transfer", resp))
                }
            }

            val uuid = resp.body.optString("license_uuid")
            val cert = resp.body.optString("certificate")
            // A 2xx response without both values is Invalid.
            if (uuid.isBlank() || cert.isBlank()) {
                TransferResult.Invalid
            } else {
                TransferResult.Success(uuid, cert)
            }
        } catch (e: Exception) {
            TransferResult.NetworkError(e.message)
        }
    }

    /**
     * Used by verifyAndActivate and activateOwnedLicense. resp is only read for
     * DEVICE_LIMIT_REACHED and for the fallback detail. A blank code, such as from an HTML error
     * page, goes to the else branch.
     */
    private fun mapError(code: String, resp: HttpResult? = null): ActivateResult = when (code) {
        "LICENSE_TYPE_MISMATCH" -> ActivateResult.Invalid
        "LICENSE_NOT_FOUND" -> ActivateResult.Invalid
        "TRANSFER_LIMIT_REACHED" -> ActivateResult.TransferLimitReached
        "INVALID_MEMBER_LOGIN" -> ActivateResult.Invalid
        "INVALID_TICKET" -> ActivateResult.Invalid
        "LICENSE_REVOKED" -> ActivateResult.Revoked
        "DEVICE_LIMIT_REACHED" -> {
            // optInt gives 0 when the field is absent or not numeric, and takeIf turns 0 or
            // negatives into null. For example, {"max_device_limit":3} gives 3, while a missing
            // field gives null.
            val maxDeviceLimit = resp?.body?.optInt("max_device_limit")?.takeIf { it > 0 }
            ActivateResult.DeviceLimitReached(maxDeviceLimit)
        }
        "MEMBER_UID_MISMATCH" -> ActivateResult.Invalid
        "LICENSE_ALREADY_USED" -> ActivateResult.AlreadyUsed
        else -> ActivateResult.NetworkError(buildNetworkDetail("api", resp))
    }

    /**
     * For example, " Cloud_Member " becomes "cloud_member", while "cloud-member" or an empty value
     * becomes "vendo".
     */
    private fun normalizeLicenseType(value: String): String = when (value.trim().lowercase(Locale.US)) {
        "cloud_member" -> "cloud_member"
        "centralize" -> "centralize"
        else -> "vendo"
    }

    /**
     * Trims whitespace and every trailing slash; a null, empty or blank value becomes
     * DEFAULT_BASE_URL.
     */
    private fun resolveApiBaseUrl(baseUrl: String?): String =
        baseUrl?.trim().orEmpty().trimEnd('/').ifBlank { DEFAULT_BASE_URL }

    /**
     * Builds an ordered list of roots with no duplicates; the LinkedHashSet keeps first-insertion
     * order. The order is: the preferred root if it lies under this base, then /api and
     * /index.php/api variants based on the suffix, then /public variants, then the bare base last.
     */
    private fun apiRootCandidates(baseUrl: String): List<String> {
        val normalized = baseUrl.trim().trimEnd('/')
        // Reached only for blank input, which yields just the default root plus "/api".
        if (normalized.isBlank()) return listOf("${DEFAULT_BASE_URL.trimEnd('/')}/api")
        val lower = normalized.lowercase(Locale.US)
        val out = linkedSetOf<String>()
        // The preferred root is kept only if it starts with this base, a case-sensitive string
        // prefix. So a root learned for "B" is reused for base "B" but not for an unrelated base.
        val preferred = preferredApiRoot?.trim().orEmpty()
        if (preferred.isNotBlank()) {
            val normalizedPreferred = preferred.trimEnd('/')
            if (normalizedPreferred.startsWith(normalized.removeSuffix("/").trimEnd('/'))) {
                out.add(normalizedPreferred)
            }
        }
        when {
            // Example: "B/index.php/api" yields "B/index.php/api", then "B/api". The final add of
            // the base is then a duplicate and is ignored.
            lower.endsWith("/index.php/api") -> {
                out.add(normalized)
                out.add(normalized.removeSuffix("/index.php/api").trimEnd('/') + "/api")
            }
            // Example: "B/api" yields "B/api", then "B/index.php/api". This branch also catches
            // "/public/api" inputs before the /public checks below.
            lower.endsWith("/api") -> {
                out.add(normalized)
                out.add(normalized.removeSuffix("/api").trimEnd('/') + "/index.php/api")
            }
            else -> {
                // Example: "B" yields "B/api", "B/index.php/api", and finally "B" itself.
                out.add("$normalized/api")
                out.add("$normalized/index.php/api")
            }
        }
        // For "B/public", the else branch already added the two public variants, so only "B/api"
        // and "B/index.php/api" are new here.
        if (lower.endsWith("/public")) {
            out.add("$normalized/api")
            out.add("$normalized/index.php/api")
            out.add(normalized.removeSuffix("/public").trimEnd('/') + "/api")
            out.add(normalized.removeSuffix("/public").trimEnd('/') + "/index.php/api")
        }
        // The earlier /api branch already added this root and its index.php form; this adds the
        // parent's "/api" and "/index.php/api".
        if (lower.endsWith("/public/api")) {
            out.add(normalized)
            out.add(normalized.removeSuffix("/public/api").trimEnd('/') + "/api")
            out.add(normalized.removeSuffix("/public/api").trimEnd('/') + "/index.php/api")
        }
        // Also tries "/public/api" and the parent-level roots, so a server reachable only without
        // index.php or without /public is still found.
        if (lower.endsWith("/public/index.php/api")) {
            out.add(normalized)
            out.add(normalized.removeSuffix("/public/index.php/api").trimEnd('/') + "/public/api")
            out.add(normalized.removeSuffix("/public/index.php/api").trimEnd('/') + "/api")
            out.add(normalized.removeSuffix("/public/index.php/api").trimEnd('/') + "/index.php/api")
        }
        // Added last, so a base that is itself the API root is still tried after every derived
        // form.
        out.add(normalized)
        return out
            .asSequence()
            .filter { it.isNotBlank() }
            .map { it.trimEnd('/') }
            .toList()
    }

    /**
     * Joins the two parts with exactly one slash: "R/" plus "/v1/x" gives "R/v1/x".
     */
    private fun buildApiUrl(apiRoot: String, endpointPath: String): String {
        return "${apiRoot.trimEnd('/')}/${endpointPath.trimStart('/')}"
    }

    /**
     * Tries the roots in order. It returns the first usable 2xx, a usable 5xx at once, or a usable
     * response with a listed business code. Unusable responses (not JSON-like, or a
     * route-not-found 404) and usable responses with other codes move to the next root. When the
     * list is exhausted it returns the last response, which may be unusable.
     */
    private fun requestWithFallback(
        baseUrl: String,
        endpointPath: String,
        payload: JSONObject,
        onAttempt: ((HttpResult) -> Unit)? = null,
    ): HttpResult? {
        var last: HttpResult? = null
        val roots = apiRootCandidates(baseUrl)
        requestDebugHook?.invoke(
            "requestWithFallback endpoint=$endpointPath baseUrl=$baseUrl preferred=${preferredApiRoot?.ifBlank { "<blank>" } ?: "<blank>"} roots=$roots"
        )
        for (apiRoot in roots) {
            // Exceptions from postJson are not caught here, so a timeout on one root aborts the
            // loop and the remaining roots are never tried.
            val resp = postJson(apiRoot, endpointPath, payload)
            onAttempt?.invoke(resp)
            last = resp
            requestDebugHook?.invoke(
                "requestAttempt endpoint=$endpointPath root=$apiRoot http=${resp.code} contentType=${resp.contentType.ifBlank { "<blank>" }} apiCode=${resp.body.optString("code").ifBlank { "<blank>" }} apiMessage=${resp.body.optString("message").ifBlank { "<blank>" }}"
            )

            if (isUsableApiResponse(resp)) {
                // Any usable response, including a 4xx or 5xx, pins this root, and
                // apiRootCandidates puts it first on later calls.
                preferredApiRoot = apiRoot.trimEnd('/')
                requestDebugHook?.invoke("requestAttempt usable endpoint=$endpointPath root=$apiRoot")
            }

            if (resp.code in 200..299 && isUsableApiResponse(resp)) {
                return resp
            }
            // Skips non-API answers such as HTML error pages, so a wrong root does not end the
            // search.
            if (!isUsableApiResponse(resp)) {
                continue
            }

            // A usable server error is returned immediately instead of retrying the same request
            // on another root.
            if (resp.code >= 500) {
                requestDebugHook?.invoke("requestAttempt returning-server-error endpoint=$endpointPath root=$apiRoot http=${resp.code}")
                return resp
            }

            // Example: a usable 400 with code "OTHER" matches nothing here, so the loop continues;
            // if it was the last root, it is still returned as last.
            when (resp.body.optString("code")) {
                "LICENSE_TYPE_MISMATCH",
                "HARDWARE_UNCHANGED",
                "LICENSE_NOT_FOUND",
                "TRANSFER_LIMIT_REACHED",
                "INVALID_MEMBER_LOGIN",
                "INVALID_TICKET",
                "LICENSE_REVOKED",
                "DEVICE_LIMIT_REACHED",
                "MEMBER_UID_MISMATCH",
                "INVALID_CERTIFICATE",
                "HARDWARE_MISMATCH",
                "LICENSE_ALREADY_USED",
                "LICENSE_NOT_ACTIVE",
                -> {
                    requestDebugHook?.invoke("requestAttempt returning-error endpoint=$endpointPath root=$apiRoot apiCode=${resp.body.optString("code")}")
                    return resp
                }
            }
        }
        requestDebugHook?.invoke(
            "requestWithFallback exhausted endpoint=$endpointPath lastHttp=${last?.code ?: -1} lastMessage=${last?.body?.optString("message").orEmpty().ifBlank { "<blank>" }}"
        )
        // Null only when no root was tried, because every attempt assigns last.
        return last
    }

    private fun isUsableApiResponse(resp: HttpResult): Boolean {
        // A response counts only if it looks like JSON and is not the web framework's own "route
        // not found" page.
        if (!looksLikeApiResponse(resp)) return false
        return !isFrameworkRouteNotFound(resp)
    }

    /**
     * Accepts a JSON content type, a non-empty parsed object, or raw text starting with "{". The
     * last rule lets mislabeled or unparseable JSON still count as an API answer.
     */
    private fun looksLikeApiResponse(resp: HttpResult): Boolean {
        val contentType = resp.contentType.lowercase(Locale.US)
        if (contentType.contains("application/json")) return true
        if (resp.body.length() > 0) return true
        if (resp.rawBody.trimStart().startsWith("{")) return true
        return false
    }

    /**
     * A 404 carrying an API code is a real answer. A 404 without one whose message has "route "
     * and " could not be found" means the path itself was not matched. Example: "The route
     * v1/license/check could not be found." returns true, so the next root is tried.
     */
    private fun isFrameworkRouteNotFound(resp: HttpResult): Boolean {
        if (resp.code != 404) return false
        if (resp.body.optString("code").isNotBlank()) return false
        val message = resp.body.optString("message").lowercase(Locale.US)
        return message.contains("route ") && message.contains(" could not be found")
    }

    /**
     * Checks apply in order: no response, script challenge page, 403, API code, message, then bare
     * status. Example: a 500 with {"message":"boom"} at stage verify gives "verify failed (HTTP
     * 500, message=boom)".
     */
    private fun buildNetworkDetail(stage: String, resp: HttpResult?): String {
        if (resp == null) return "No response from server at $stage step."
        if (isJsChallenge(resp)) {
            return "Hosting anti-bot JS challenge detected. Disable protection for API paths."
        }
        if (resp.code == 403) {
            return "Server returned HTTP 403 (forbidden). Hosting/WAF blocked app request."
        }
        val code = resp.body.optString("code")
        val message = resp.body.optString("message")
        return when {
            code.isNotBlank() -> "$stage failed (HTTP ${resp.code}, code=$code)"
            message.isNotBlank() -> "$stage failed (HTTP ${resp.code}, message=$message)"
            else -> "$stage failed (HTTP ${resp.code})"
        }
    }

    private fun isJsChallenge(resp: HttpResult): Boolean {
        val body = resp.rawBody.lowercase(Locale.US)
        val type = resp.contentType.lowercase(Locale.US)
        // Requires an HTML content type plus at least one of the body markers; both sides are
        // lowercased first.
        return type.contains("text/html") && (
            body.contains("document.cookie=\"__test=") ||
                body.contains("this site requires javascript to work") ||
                body.contains("src=\"/aes.js\"")
            )
    }

    /**
     * Sends one POST with 8-second connect and read timeouts and JSON headers. It always returns
     * an HttpResult; network failures surface as exceptions.
     */
    private fun postJson(baseUrl: String, endpointPath: String, payload: JSONObject): HttpResult {
        val endpoint = buildApiUrl(baseUrl, endpointPath)
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            instanceFollowRedirects = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        // Writes the UTF-8 payload and closes the stream. Reading responseCode then blocks until
        // the response headers arrive.
        conn.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

        val code = conn.responseCode
        val contentType = conn.contentType.orEmpty()
        // HttpURLConnection throws on inputStream for error statuses, so errorStream is used
        // there. errorStream can be null when there is no body, which gives empty text.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        // Empty or non-object text becomes an empty JSONObject instead of an exception, so callers
        // can always call optString.
        val parsed = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
        conn.disconnect()
        return HttpResult(code, parsed, text, contentType)
    }
}
