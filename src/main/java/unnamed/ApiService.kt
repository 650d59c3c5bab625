/*
 * Wraps the client's HTTP endpoints: it builds JSON request bodies, sends them through
 * AuthRepository or AccelApi, and turns the JSON replies into InviteInfo, Payment, Plan and
 * NetworkOption values. Invite endpoints share parseInvite and order endpoints share parseOrder,
 * so each reply shape is read in one place. fetchConfig is the only member that touches disk. A
 * forced refresh writes the server's config into files/api. Any other call, or a refresh that
 * fails with an IOException, rebuilds the config from that cached file with the chosen node
 * patched in.
 */
package unnamed

import android.content.Context
import android.util.Log

import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.ArrayList
import java.util.Locale
import java.util.Objects

import org.json.JSONObject

object ApiService {
        /**
         * Builds the cache file name for a mode, lowercased with Locale.ROOT so it doesn't vary
         * with the device locale. A constant named ABC would give config-abc.json. fetchConfig
         * uses it both to write and to read the cache.
         */
        @JvmStatic
        fun configFileName(mode: AccelMode): String {
            val name = mode.name.lowercase(Locale.ROOT)
            return "config-$name.json"
        }

        /**
         * Only code is required, and getString throws JSONException when it is missing. Missing
         * counts default to 0 and missing flags to false. A missing redeemUntil becomes an empty
         * string, which the parse below turns into null.
         */
        @JvmStatic
        fun parseInvite(json: JSONObject): InviteInfo {
            val code = json.getString("code")
            val invitedCount = json.optInt("invitedCount")
            val rewardedCount = json.optInt("rewardedCount")
            val rewardsLeftThisYear = json.optInt("rewardsLeftThisYear")
            val invitedBy = json.optBoolean("invitedBy")
            val pendingBonus = json.optBoolean("pendingBonus")
            val canRedeem = json.optBoolean("canRedeem")
            val redeemUntil = json.optString("redeemUntil")
            // An unparsable date is treated as absent.
            val instant = runCatching { Instant.parse(redeemUntil) }.getOrNull()
            return InviteInfo(
                code,
                invitedCount,
                rewardedCount,
                rewardsLeftThisYear,
                invitedBy,
                pendingBonus,
                canRedeem,
                instant,
            )
        }

        /**
         * Unlike parseInvite, every field is required. A missing key makes getString throw
         * JSONException, and a malformed expiresAt makes Instant.parse throw
         * DateTimeParseException, so a partial order reply fails instead of yielding a Payment.
         */
        @JvmStatic
        fun parseOrder(json: JSONObject): Payment {
            return Payment(
                Objects.requireNonNull(json.getString("id")),
                Objects.requireNonNull(json.getString("chain")),
                Objects.requireNonNull(json.getString("chainName")),
                Objects.requireNonNull(json.getString("token")),
                Objects.requireNonNull(json.getString("address")),
                Objects.requireNonNull(json.getString("amount")),
                Objects.requireNonNull(json.getString("status")),
                Objects.requireNonNull(Instant.parse(json.getString("expiresAt"))),
            )
        }
    /**
     * With forceRefresh, the server's config is fetched, cached and returned unchanged. Otherwise,
     * or after an IOException, the cached copy is returned with node-specific edits applied.
     */
    suspend fun fetchConfig(
        context: Context,
        node: Node,
        mode: AccelMode,
        forceRefresh: Boolean,
    ): String {
        if (forceRefresh) {
            try {
                val modeName = mode.name.lowercase(Locale.ROOT)
                val json = AuthRepository.getJson(
                    context,
                    "/v1/client/config?node=${node.id}&mode=$modeName",
                )
                val config = json.getJSONObject("config")
                val name = configFileName(mode)
                val cacheDir = File(context.filesDir, "api").apply { mkdirs() }
                // The config is written to a .tmp file and then renamed over the cache file, so an
                // interrupted write doesn't leave the cache file half written. If the rename
                // fails, the temp file is removed and the old cache stays, but the fresh config is
                // still returned.
                val tmp = File(cacheDir, "$name.tmp")
                tmp.writeText(config.toString())
                if (!tmp.renameTo(File(cacheDir, name))) tmp.delete()
                return config.toString()
            } catch (e: ApiException) {
                throw e
            } catch (e: IOException) {
                Log.w("AccelApi", "config fetch failed, using cache: ${e.javaClass.simpleName}")
            }
        }
        val name = configFileName(mode)
        val cachedConfig = runCatching {
            val cacheDir = File(context.filesDir, "api").apply { mkdirs() }
            JSONObject(File(cacheDir, name).readText())
        }.getOrNull()
            ?: throw IOException("无法连接服务器，且没有可用的缓存配置")
        val jsonArray = cachedConfig.getJSONArray("outbounds")
        // Each outbound tagged proxy is replaced with the node's own outbound JSON, and every
        // other outbound is kept as it is.
        for (index in 0 until jsonArray.length()) {
            if (jsonArray.getJSONObject(index).optString("tag") == "proxy") {
                jsonArray.put(index, JSONObject(node.outbound))
            }
        }
        // When the config has a dns object, its query strategy follows the node: ipv6 true gives
        // UseIP and false gives UseIPv4. Without a dns object nothing is added.
        cachedConfig.optJSONObject("dns")
            ?.put("queryStrategy", if (node.ipv6) "UseIP" else "UseIPv4")
        return cachedConfig.toString()
    }
    suspend fun fetchPlans(context: Context): List<Plan> {
        // Plans are fetched with a GET through AccelApi.requestJson rather than through
        // AuthRepository.
        val jsonArray = AccelApi.requestJson(
            context,
            null,
            "/v1/plans",
            null,
            "GET",
        ).getJSONArray("plans")
        val list = ArrayList<Plan>()
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(index)
            // trafficPeriodDays defaults to 30 when absent. The other fields are required and
            // throw JSONException if missing.
            list.add(
                Plan(
                    Objects.requireNonNull(jsonObject.getString("id")),
                    Objects.requireNonNull(jsonObject.getString("name")),
                    jsonObject.getInt("durationDays"),
                    jsonObject.getLong("trafficLimitBytes"),
                    Objects.requireNonNull(jsonObject.getString("price")),
                    jsonObject.optInt("trafficPeriodDays", 30),
                ),
            )
        }
        return list
    }
    suspend fun createInvite(context: Context): InviteInfo {
        // Reads the invite with a plain GET on /v1/invite, with no request body.
        val jsonObject = AuthRepository.getJson(
            context,
            "/v1/invite",
        )
        return parseInvite(jsonObject)
    }
    suspend fun redeemInvite(
        context: Context,
        code: String,
    ): InviteInfo {
        // The code is trimmed first, so " AB12 " is sent as "AB12".
        val body = JSONObject().put("code", code.trim())
        val jsonObject = AuthRepository.sendAuthenticated(
            context,
            "POST",
            "/v1/invite/redeem",
            body,
        )
        return parseInvite(jsonObject)
    }
    suspend fun fetchPayOptions(context: Context): List<NetworkOption> {
        val jsonArray = AuthRepository.getJson(
            context,
            "/v1/pay/options",
        ).getJSONArray("options")
        val list = ArrayList<NetworkOption>()
        for (index in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(index)
            // Each option needs all four keys, otherwise getString throws and the whole list
            // fails.
            val payOption = NetworkOption(
                Objects.requireNonNull(jsonObject.getString("chain")),
                Objects.requireNonNull(jsonObject.getString("chainName")),
                Objects.requireNonNull(jsonObject.getString("token")),
                Objects.requireNonNull(jsonObject.getString("address")),
            )
            list.add(payOption)
        }
        return list
    }
    suspend fun createOrder(
        context: Context,
        planId: String,
        chain: String,
        token: String,
    ): Payment {
        // The order is created from the plan, chain and token, and the reply goes through the same
        // parseOrder as fetchOrder and claimOrder.
        val body = JSONObject()
            .put("planId", planId)
            .put("chain", chain)
            .put("token", token)
        val json = AuthRepository.sendAuthenticated(
            context,
            "POST",
            "/v1/orders",
            body,
        )
        return parseOrder(json)
    }
    suspend fun fetchOrder(
        context: Context,
        orderId: String,
    ): Payment {
        val json = AuthRepository.getJson(
            context,
            "/v1/orders/$orderId",
        )
        return parseOrder(json)
    }
    suspend fun claimOrder(
        context: Context,
        orderId: String,
        txHash: String,
    ): Payment {
        // Claiming sends only the transaction hash, and the order id goes into the path.
        val body = JSONObject().put("txHash", txHash)
        val json = AuthRepository.sendAuthenticated(
            context,
            "POST",
            "/v1/orders/$orderId/claim",
            body,
        )
        return parseOrder(json)
    }
}
