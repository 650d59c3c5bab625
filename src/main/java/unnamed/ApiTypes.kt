package unnamed

import java.time.Instant

/** Signed remote config (/v1/app/config payload). A flag missing from the payload counts as enabled. */
data class RemoteConfigPayload(
    val version: Long,
    val notice: NoticeConfig?,
    val flags: Map<String, Boolean>,
    val texts: Map<String, String>,
    val supportEmail: String?,
    @JvmField val geo: Map<String, GeoConfig>,
) {
    fun text(key: String, default: String): String = texts[key] ?: default
    val supportContact: String? get() = supportEmail
    fun isEnabled(flag: String): Boolean = flags[flag] ?: true
}

/** Notice shown once per id; [link] is https or null. */
data class NoticeConfig(
    @JvmField val id: String,
    @JvmField val title: String,
    @JvmField val body: String,
    @JvmField val link: String?,
    @JvmField val minVersionCode: Long,
    @JvmField val maxVersionCode: Long,
)

/** A downloadable rule/geo file of the remote config. */
data class GeoConfig(@JvmField val url: String, @JvmField val sha256: String, @JvmField val version: Long)

data class VerifyResult(val recovered: Boolean, val trialBonus: Boolean)

data class InviteInfo(
    val code: String,
    val invitedCount: Int,
    val rewardedCount: Int,
    val rewardsLeftThisYear: Int,
    val invitedBy: Boolean,
    val pendingBonus: Boolean,
    val canRedeem: Boolean,
    val redeemUntil: Instant?,
)

data class Plan(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val days: Int,
    @JvmField val trafficBytes: Long,
    @JvmField val price: String,
    @JvmField val resetDays: Int,
)

/** An order; [network] is the chain's display name, [currency] the token. */
data class Payment(
    @JvmField val id: String,
    @JvmField val chain: String,
    @JvmField val network: String,
    @JvmField val currency: String,
    @JvmField val address: String,
    @JvmField val amount: String,
    @JvmField val status: String,
    @JvmField val expiresAt: Instant,
)

/** A pay option: [id] is the chain key, [name] its display name, [currency] the token. */
data class NetworkOption(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val currency: String,
    @JvmField val address: String,
)

/** The newest release for this device (/v1/app/android/latest). */
data class ReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val sha256: String?,
    val size: Long,
    val force: Boolean,
)
