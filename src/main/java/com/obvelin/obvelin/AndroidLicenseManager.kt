/*
 * Keeps a tamper-evident local ledger of trial or license time on the device and merges it with
 * signed leases from a server. Each public entry point is synchronized and follows the same path:
 * readOrCreateState loads the ledger from shared preferences and checks its HMAC against a
 * keystore key, advance charges the time elapsed since the last checkpoint, persist writes the
 * ledger back with a fresh HMAC, and the result is flattened into a map. state, acceptLease and
 * removeLicense turn failures into a "tampered" locked map. bootstrapPayload and the device-token
 * methods throw instead. A separate keystore AES key encrypts the device credential.
 */
package com.obvelin.obvelin

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class AndroidLicenseManager(private val context: Context) {

  /**
   * Immutable snapshot of the ledger; changes go through copy so that canonical, and so the HMAC,
   * covers the fields persist writes.
   */
  private data class LocalState(
    val installId: String,
    val trialId: String,
    val status: String,
    val remainingMs: Long,
    val checkpointElapsedMs: Long,
    val bootCount: Int,
    val serverInstallationId: String,
    val serverConnected: Boolean,
  ) {
    /**
     * Rejects ledgers rebuilt from the -1 and empty defaults readOrCreateState uses for missing
     * keys. bootCount is not checked because -1 is what bootCount() returns when the setting is
     * absent, and advance handles that value.
     */
    fun isValid(): Boolean = runCatching {
      UUID.fromString(installId)
      UUID.fromString(trialId)
    }.isSuccess &&
      status in setOf("trial", "licensed", "expired") &&
      remainingMs >= 0L &&
      checkpointElapsedMs >= 0L

    /**
     * The HMAC is computed over this pipe-joined string, so field order and STATE_VERSION are part
     * of the integrity check. Reordering or adding a field makes every stored ledger fail
     * verification.
     */
    fun canonical(): String = listOf(
      STATE_VERSION,
      installId,
      trialId,
      status,
      remainingMs,
      checkpointElapsedMs,
      bootCount,
      serverInstallationId,
      serverConnected,
    ).joinToString("|")

    /**
     * Seconds are truncated, so 1_999 ms is reported as 1. A blank serverInstallationId becomes
     * null, and reason is null unless a sync error is passed.
     */
    fun toMap(syncError: String? = null): Map<String, Any?> = mapOf(
      "status" to status,
      "remainingSeconds" to remainingMs / 1_000L,
      "trialId" to trialId,
      "serverConnected" to serverConnected,
      "serverInstallationId" to serverInstallationId.ifBlank { null },
      "reason" to syncError,
    )
  }

  /**
   * Holds the ledger, its HMAC, the encrypted device token, license metadata and build metadata.
   */
  private val preferences =
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /**
   * Advances and persists on every read, so polling alone still charges elapsed time. License
   * metadata appears only while the status is licensed. An HMAC mismatch, a keystore error or any
   * other failure yields lockedState.
   */
  @Synchronized
  fun state(): Map<String, Any?> = runCatching {
    val advanced = advance(readOrCreateState())
    persist(advanced)
    advanced.toMap() +
      (if (advanced.status == "licensed") licenseMeta() else emptyLicenseMeta()) +
      updateMeta()
  }.getOrElse { error ->
    lockedState(error.message ?: "The local license ledger is unavailable.")
  }

  /**
   * Builds the registration body for the server. Errors propagate, for example a blank ANDROID_ID
   * or an unreadable signing certificate. Only the first character of the manufacturer is
   * capitalized.
   */
  @Synchronized
  fun bootstrapPayload(): Map<String, Any?> {
    val state = advance(readOrCreateState())
    persist(state)
    val manufacturer = Build.MANUFACTURER
      .replaceFirstChar { it.titlecase() }
    return mapOf(
      "install_id" to state.installId,
      "trial_id" to state.trialId,
      "hardware_fingerprint" to hardwareFingerprint(),
      "platform" to "android",
      "name" to "$manufacturer ${Build.MODEL}",
      "client_version" to appVersion(),
      "os_version" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
    )
  }

  /**
   * The GCM IV is chosen by the cipher and stored beside the ciphertext because decryption needs
   * it. commit is used rather than apply so that check can report a failed write.
   */
  @Synchronized
  fun saveDeviceToken(token: String) {
    require(token.length in 20..4_096 && token.contains("|dvs_")) {
      "The device credential is malformed."
    }
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, deviceTokenKey())
    val ciphertext = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
    val saved = preferences.edit()
      .putString(K_DEVICE_TOKEN, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
      .putString(K_DEVICE_TOKEN_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
      .commit()
    check(saved) { "Android could not persist the device credential." }
  }

  /**
   * Returns null only when no ciphertext is stored; ciphertext without an IV is an error. With a
   * 128-bit tag, an altered ciphertext or IV, or a replaced key, makes doFinal throw. The
   * decrypted token is then checked by the same rules used on save.
   */
  @Synchronized
  fun deviceToken(): String? {
    val encodedCiphertext =
      preferences.getString(K_DEVICE_TOKEN, null) ?: return null
    val encodedIv = preferences.getString(K_DEVICE_TOKEN_IV, null)
      ?: error("The protected device credential is incomplete.")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(
      Cipher.DECRYPT_MODE,
      deviceTokenKey(),
      GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)),
    )
    val token = cipher.doFinal(
      Base64.decode(encodedCiphertext, Base64.NO_WRAP),
    ).toString(Charsets.UTF_8)
    require(token.length in 20..4_096 && token.contains("|dvs_")) {
      "The protected device credential is malformed."
    }
    return token
  }

  /**
   * Stored values are removed before the AES key is deleted, so a later save generates a new key.
   */
  @Synchronized
  fun clearDeviceToken() {
    check(
      preferences.edit()
        .remove(K_DEVICE_TOKEN)
        .remove(K_DEVICE_TOKEN_IV)
        .commit(),
    ) { "Android could not remove the device credential." }
    keyStore().deleteEntry(DEVICE_TOKEN_KEY_ALIAS)
  }

  /**
   * Checks the signer, verifies the ES256 signature over the raw payload bytes, then validates
   * version, key id, status, duration and trial id before merging with the local ledger. On any
   * failure, the current local ledger is still advanced, persisted and returned with the error as
   * reason. lockedState is used only if that also fails.
   */
  @Synchronized
  fun acceptLease(rawLease: Map<*, *>): Map<String, Any?> = runCatching {
    val algorithm = rawLease["algorithm"] as? String
    val keyId = rawLease["key_id"] as? String
    val encodedPayload = rawLease["payload"] as? String
    val encodedSignature = rawLease["signature"] as? String
    require(algorithm == "ES256" && keyId == KEY_ID) {
      "The license lease uses an unsupported signer."
    }
    require(!encodedPayload.isNullOrBlank() && !encodedSignature.isNullOrBlank()) {
      "The license lease is incomplete."
    }

    // Lease fields are unpadded base64url; decodeBase64Url restores the padding.
    val payloadBytes = decodeBase64Url(encodedPayload)
    val signatureBytes = decodeBase64Url(encodedSignature)
    val verifier = Signature.getInstance("SHA256withECDSA").apply {
      initVerify(
        KeyFactory.getInstance("EC")
          .generatePublic(X509EncodedKeySpec(Base64.decode(PUBLIC_KEY_DER, Base64.DEFAULT))),
      )
      update(payloadBytes)
    }
    require(verifier.verify(signatureBytes)) { "The license lease signature is invalid." }

    // JSON parsing happens only after verify succeeds, so unsigned content never reaches the
    // parser.
    val lease = JSONObject(String(payloadBytes, Charsets.UTF_8))
    // optInt returns 0 for a missing version, so a payload without it is rejected.
    require(lease.optInt("version") == 1 && lease.optString("key_id") == KEY_ID) {
      "The license lease payload is unsupported."
    }
    val leaseStatus = lease.optString("status")
    require(leaseStatus in setOf("trial", "licensed", "expired")) {
      "The license state is invalid."
    }
    // A missing duration defaults to -1 and fails the range check of 0 to 31 days in seconds.
    val leaseRemaining = lease.optLong("valid_for_seconds", -1L)
    require(leaseRemaining in 0..MAX_LEASE_SECONDS) { "The license duration is invalid." }
    val leaseTrialId = lease.optString("trial_id")
    require(runCatching { UUID.fromString(leaseTrialId) }.isSuccess) {
      "The lease trial identity is invalid."
    }

    // The local ledger is advanced first, so time used since the last checkpoint is charged before
    // merging.
    val local = advance(readOrCreateState())
    // Starts from the lease duration in milliseconds, for example 3_600 s becomes 3_600_000 ms.
    var accepted = leaseRemaining * 1_000L
    // A trial lease cannot downgrade a device that is licensed locally.
    val acceptedStatus = if (local.status == "licensed" && leaseStatus == "trial") {
      "licensed"
    } else {
      leaseStatus
    }
    when {
      // Cases: expired gives 0. Licensed kept over a trial lease keeps the local balance. A trial
      // lease takes the smaller balance, so local 2 days against lease 10 days gives 2 days. A
      // licensed lease takes the lease duration as given.
      acceptedStatus == "expired" -> accepted = 0L
      acceptedStatus == "licensed" && leaseStatus == "trial" ->
        accepted = local.remainingMs
      acceptedStatus != "licensed" -> accepted = minOf(local.remainingMs, accepted)
    }
    // A zero balance forces expired whatever the lease said. The checkpoint and boot count are
    // reset so the next advance measures from acceptance.
    val state = local.copy(
      trialId = leaseTrialId,
      status = if (accepted == 0L) "expired" else acceptedStatus,
      remainingMs = accepted,
      checkpointElapsedMs = SystemClock.elapsedRealtime(),
      bootCount = bootCount(),
      serverInstallationId = lease.optString("installation_id"),
      serverConnected = true,
    )
    // License metadata is stored only for a licensed result and cleared otherwise. Build metadata
    // is stored from every accepted lease. Both writes use apply, unlike the committed ledger.
    if (state.status == "licensed") storeLicenseMeta(lease) else clearLicenseMeta()
    storeBuildMeta(lease)
    persist(state)
    state.toMap() +
      (if (state.status == "licensed") licenseMeta() else emptyLicenseMeta()) +
      updateMeta()
  }.getOrElse { error ->
    val syncError = error.message ?: "The signed lease was rejected."
    // Fallback path: the advanced ledger is persisted through also and returned with syncError as
    // its reason.
    runCatching { advance(readOrCreateState()) }.getOrNull()?.also(::persist)
      ?.let { state ->
        state.toMap(syncError) +
          (if (state.status == "licensed") licenseMeta() else emptyLicenseMeta()) +
          updateMeta()
      }
      ?: lockedState(syncError)
  }

  /**
   * First run is detected when neither the install id nor the HMAC is stored. If the preferences
   * are gone but the HMAC key remains, it refuses to start a fresh trial. Otherwise values are
   * loaded with sentinel defaults, checked for shape, and their HMAC is compared in constant time.
   */
  private fun readOrCreateState(): LocalState {
    val keyExists = keyStore().containsAlias(KEY_ALIAS)
    val stateExists =
      preferences.contains(K_INSTALL_ID) || preferences.contains(K_HMAC)
    if (!stateExists) {
      require(!keyExists) { "License state was removed while its device key still exists." }
      // The key must exist before persist computes the first HMAC.
      hmacKey()
      val state = LocalState(
        installId = UUID.randomUUID().toString(),
        trialId = UUID.randomUUID().toString(),
        status = "trial",
        remainingMs = TRIAL_MS,
        checkpointElapsedMs = SystemClock.elapsedRealtime(),
        bootCount = bootCount(),
        serverInstallationId = "",
        serverConnected = false,
      )
      persist(state)
      return state
    }

    val state = LocalState(
      installId = preferences.getString(K_INSTALL_ID, null).orEmpty(),
      trialId = preferences.getString(K_TRIAL_ID, null).orEmpty(),
      status = preferences.getString(K_STATUS, null).orEmpty(),
      remainingMs = preferences.getLong(K_REMAINING_MS, -1L),
      checkpointElapsedMs = preferences.getLong(K_CHECKPOINT_MS, -1L),
      bootCount = preferences.getInt(K_BOOT_COUNT, -1),
      serverInstallationId = preferences.getString(K_SERVER_INSTALLATION_ID, null).orEmpty(),
      serverConnected = preferences.getBoolean(K_SERVER_CONNECTED, false),
    )
    require(state.isValid()) { "The local license ledger is malformed." }
    val expectedHmac = hmac(state.canonical())
    val storedHmac = preferences.getString(K_HMAC, null).orEmpty()
    require(constantTimeEquals(storedHmac, expectedHmac)) {
      "The local license ledger failed its integrity check."
    }
    return state
  }

  /**
   * An expired ledger stays at zero with a refreshed checkpoint. Otherwise elapsed time is
   * charged. For example, with 10 h remaining, a checkpoint at 1_000_000 ms and now at 4_600_000
   * ms in the same boot, 3_600_000 ms is charged and 9 h remain. After a reboot, an unknown boot
   * count or a clock that went backwards, REBOOT_PENALTY_MS is charged instead, so 10 h becomes 4
   * h.
   */
  private fun advance(state: LocalState): LocalState {
    if (state.status == "expired" || state.remainingMs <= 0L) {
      return state.copy(
        status = "expired",
        remainingMs = 0L,
        checkpointElapsedMs = SystemClock.elapsedRealtime(),
        bootCount = bootCount(),
      )
    }
    val elapsedNow = SystemClock.elapsedRealtime()
    val currentBootCount = bootCount()
    // Elapsed time is only trusted within the same boot; otherwise a fixed penalty is charged.
    val measuredElapsed =
      if (
        currentBootCount >= 0 &&
        state.bootCount >= 0 &&
        currentBootCount == state.bootCount &&
        elapsedNow >= state.checkpointElapsedMs
      ) {
        elapsedNow - state.checkpointElapsedMs
      } else {
        REBOOT_PENALTY_MS
      }
    // The balance is clamped at zero, and reaching zero switches the status to expired.
    val remaining = maxOf(0L, state.remainingMs - measuredElapsed)
    return state.copy(
      status = if (remaining == 0L) "expired" else state.status,
      remainingMs = remaining,
      checkpointElapsedMs = elapsedNow,
      bootCount = currentBootCount,
    )
  }

  /**
   * All fields and the HMAC go into one commit so they are written together. check throws if
   * commit returns false.
   */
  private fun persist(state: LocalState) {
    val hmac = hmac(state.canonical())
    check(
      preferences.edit()
        .putInt(K_VERSION, STATE_VERSION)
        .putString(K_INSTALL_ID, state.installId)
        .putString(K_TRIAL_ID, state.trialId)
        .putString(K_STATUS, state.status)
        .putLong(K_REMAINING_MS, state.remainingMs)
        .putLong(K_CHECKPOINT_MS, state.checkpointElapsedMs)
        .putInt(K_BOOT_COUNT, state.bootCount)
        .putString(K_SERVER_INSTALLATION_ID, state.serverInstallationId)
        .putBoolean(K_SERVER_CONNECTED, state.serverConnected)
        .putString(K_HMAC, hmac)
        .commit(),
    ) { "Android could not persist the license ledger." }
  }

  /**
   * SHA-256 hex of the domain, ANDROID_ID and signing-certificate hash, separated by NUL
   * characters. A blank ANDROID_ID throws.
   */
  private fun hardwareFingerprint(): String {
    val androidId =
      Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    require(androidId.isNotBlank()) {
      "Android did not provide a stable installation identifier."
    }
    val signature = signingCertificateHash()
    return sha256("$FINGERPRINT_DOMAIN\u0000$androidId\u0000$signature".toByteArray(Charsets.UTF_8))
  }

  /**
   * Uses the PackageInfoFlags overload from API 33, GET_SIGNING_CERTIFICATES from API 28 and
   * GET_SIGNATURES below that. Only the first signer is hashed, and no signer throws.
   */
  private fun signingCertificateHash(): String {
    val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
      )
    } else {
      @Suppress("DEPRECATION")
      context.packageManager.getPackageInfo(
        context.packageName,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          PackageManager.GET_SIGNING_CERTIFICATES
        } else {
          PackageManager.GET_SIGNATURES
        },
      )
    }
    val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
    } else {
      @Suppress("DEPRECATION")
      packageInfo.signatures?.firstOrNull()
    } ?: throw IllegalArgumentException("The application signing identity is unavailable.")
    return sha256(signature.toByteArray())
  }

  /**
   * Falls back to "0.0.0" when versionName is null.
   */
  private fun appVersion(): String {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    return packageInfo.versionName ?: "0.0.0"
  }

  /**
   * Returns -1 when the global setting is unavailable; advance then charges the reboot penalty.
   */
  private fun bootCount(): Int =
    Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT, -1)

  /**
   * Get-or-create: the existing HMAC-SHA256 keystore key under KEY_ALIAS is reused, otherwise one
   * is generated for sign and verify.
   */
  private fun hmacKey(): SecretKey {
    val keyStore = keyStore()
    (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore")
    generator.init(
      KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
      )
        .setDigests(KeyProperties.DIGEST_SHA256)
        .build(),
    )
    return generator.generateKey()
  }

  /**
   * Same get-or-create pattern. GCM with no padding must match the "AES/GCM/NoPadding"
   * transformation used for the device token.
   */
  private fun deviceTokenKey(): SecretKey {
    val keyStore = keyStore()
    (keyStore.getKey(DEVICE_TOKEN_KEY_ALIAS, null) as? SecretKey)?.let { return it }
    val generator = KeyGenerator.getInstance(
      KeyProperties.KEY_ALGORITHM_AES,
      "AndroidKeyStore",
    )
    generator.init(
      KeyGenParameterSpec.Builder(
        DEVICE_TOKEN_KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build(),
    )
    return generator.generateKey()
  }

  /**
   * A fresh handle is returned on each call; load(null) must run before the AndroidKeyStore can be
   * queried.
   */
  private fun keyStore(): KeyStore =
    KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

  private fun hmac(value: String): String {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(hmacKey())
    return Base64.encodeToString(mac.doFinal(value.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
  }

  /**
   * MessageDigest.isEqual does not stop at the first differing byte.
   */
  private fun constantTimeEquals(left: String, right: String): Boolean =
    MessageDigest.isEqual(left.toByteArray(Charsets.UTF_8), right.toByteArray(Charsets.UTF_8))

  /**
   * Lowercase hex with two characters per byte, so 64 characters for SHA-256.
   */
  private fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * Restores '=' padding: a length of 10 gives 10 % 4 = 2, so two '=' are appended; a length of 12
   * gives none.
   */
  private fun decodeBase64Url(value: String): ByteArray {
    val padding = (4 - value.length % 4) % 4
    return Base64.decode(
      value + "=".repeat(padding),
      Base64.URL_SAFE or Base64.NO_WRAP,
    )
  }

  /**
   * Same keys as a normal result, with status "tampered", no trial id, zero time and updateMeta
   * still included.
   */
  private fun lockedState(reason: String): Map<String, Any?> = mapOf(
    "status" to "tampered",
    "remainingSeconds" to 0L,
    "trialId" to null,
    "serverConnected" to false,
    "serverInstallationId" to null,
    "reason" to reason,
  ) + emptyLicenseMeta() + updateMeta()

  /**
   * Forgets the licensed state on this device without contacting the server.
   */
  @Synchronized
  fun removeLicense(): Map<String, Any?> = runCatching {
    // Errors while clearing the token are ignored so removal continues. The ledger keeps its ids
    // but is forced to expired, zero time and disconnected.
    runCatching { clearDeviceToken() }
    clearLicenseMeta()
    val state = advance(readOrCreateState()).copy(
      status = "expired",
      remainingMs = 0L,
      checkpointElapsedMs = SystemClock.elapsedRealtime(),
      serverConnected = false,
    )
    persist(state)
    state.toMap() + emptyLicenseMeta() + updateMeta()
  }.getOrElse { error ->
    lockedState(error.message ?: "The license could not be removed.")
  }

  /**
   * Blank lease fields are passed as null, which SharedPreferences treats as removal of the key.
   */
  private fun storeLicenseMeta(lease: JSONObject) {
    preferences.edit()
      .putString(K_LICENSE_EXPIRES_AT, lease.optString("license_expires_at").ifBlank { null })
      .putString(K_LICENSE_KEY_HINT, lease.optString("license_key_hint").ifBlank { null })
      .putString(K_ACCOUNT_NAME, lease.optString("account_name").ifBlank { null })
      .putString(K_ACCOUNT_EMAIL, lease.optString("account_email").ifBlank { null })
      .apply()
  }

  private fun clearLicenseMeta() {
    preferences.edit()
      .remove(K_LICENSE_EXPIRES_AT)
      .remove(K_LICENSE_KEY_HINT)
      .remove(K_ACCOUNT_NAME)
      .remove(K_ACCOUNT_EMAIL)
      .apply()
  }

  /**
   * Has the same keys as emptyLicenseMeta, so callers get the same map shape in every status.
   */
  private fun licenseMeta(): Map<String, Any?> = mapOf(
    "licenseExpiresAt" to preferences.getString(K_LICENSE_EXPIRES_AT, null),
    "licenseKeyHint" to preferences.getString(K_LICENSE_KEY_HINT, null),
    "accountName" to preferences.getString(K_ACCOUNT_NAME, null),
    "accountEmail" to preferences.getString(K_ACCOUNT_EMAIL, null),
  )

  private fun emptyLicenseMeta(): Map<String, Any?> = mapOf(
    "licenseExpiresAt" to null,
    "licenseKeyHint" to null,
    "accountName" to null,
    "accountEmail" to null,
  )

  /**
   * Uses longVersionCode from API 28 and the int versionCode below that.
   */
  private fun appBuild(): Long {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.longVersionCode
    } else {
      @Suppress("DEPRECATION")
      packageInfo.versionCode.toLong()
    }
  }

  /**
   * A negative min_build is stored as 0, and a blank update_url becomes null.
   */
  private fun storeBuildMeta(lease: JSONObject) {
    preferences.edit()
      .putLong(K_MIN_BUILD, maxOf(0L, lease.optLong("min_build", 0L)))
      .putString(K_UPDATE_URL, lease.optString("update_url").ifBlank { null })
      .apply()
  }

  /**
   * An update is required only when the stored minimum exceeds the installed build, for example 42
   * against 40. Only then is the URL exposed.
   */
  private fun updateMeta(): Map<String, Any?> {
    val minBuild = preferences.getLong(K_MIN_BUILD, 0L)
    val required = minBuild > appBuild()
    return mapOf(
      "updateRequired" to required,
      "updateUrl" to if (required) preferences.getString(K_UPDATE_URL, null) else null,
    )
  }

  /**
   * TRIAL_MS is 15 days, REBOOT_PENALTY_MS is 6 hours and MAX_LEASE_SECONDS is 31 days in seconds.
   * Changing KEY_ALIAS leaves existing ledgers unverifiable, so they are reported as tampered.
   */
  private companion object {
    const val PREFS_NAME = "obvelin_license_v1"
    const val KEY_ALIAS = "obvelin.license.hmac.v1"
    const val DEVICE_TOKEN_KEY_ALIAS = "obvelin.device.token.v1"
    const val STATE_VERSION = 1
    const val DAY_MS = 24L * 60L * 60L * 1_000L
    const val TRIAL_MS = 15L * 24L * 60L * 60L * 1_000L
    const val REBOOT_PENALTY_MS = 6L * 60L * 60L * 1_000L
    const val MAX_LEASE_SECONDS = 31L * 24L * 60L * 60L
    const val KEY_ID = "obvelin-license-v1"
    const val FINGERPRINT_DOMAIN = "obvelin-android-v1"
    const val PUBLIC_KEY_DER =
      "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE/z47QxZc9zw7cqn4bZyUQlbjLL15fBCWr" +
        "Fsm2fy87lFIhc95Yyw6nxK4zj7djxdvAa5kbQydj+ZmS44YPPv3YQ=="
    const val K_VERSION = "version"
    const val K_INSTALL_ID = "install_id"
    const val K_TRIAL_ID = "trial_id"
    const val K_STATUS = "status"
    const val K_REMAINING_MS = "remaining_ms"
    const val K_CHECKPOINT_MS = "checkpoint_elapsed_ms"
    const val K_BOOT_COUNT = "boot_count"
    const val K_SERVER_INSTALLATION_ID = "server_installation_id"
    const val K_SERVER_CONNECTED = "server_connected"
    const val K_HMAC = "hmac"
    const val K_DEVICE_TOKEN = "device_token"
    const val K_DEVICE_TOKEN_IV = "device_token_iv"
    const val K_LICENSE_EXPIRES_AT = "license_expires_at"
    const val K_LICENSE_KEY_HINT = "license_key_hint"
    const val K_ACCOUNT_NAME = "account_name"
    const val K_ACCOUNT_EMAIL = "account_email"
    const val K_MIN_BUILD = "min_build"
    const val K_UPDATE_URL = "update_url"
  }
}
