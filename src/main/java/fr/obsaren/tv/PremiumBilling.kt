/*
 * Runs the Google Play subscription checkout for the signed-in cloud account. connect loads
 * billing options from the server on a background worker, then connects the billing client and
 * keeps only simple monthly or yearly base plans, keyed as "plan:yearly". It then restores
 * existing purchases. purchase re-checks server entitlements before opening checkout. Restores and
 * purchase callbacks both pass through deliver, which verifies every token with the server. The
 * flags ready, busy, permitted and active feed render through update, and every ui block is
 * dropped once valid() fails, so close must be called to stop further work.
 */
package fr.obsaren.tv

import android.app.Activity
import android.content.pm.ApplicationInfo
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.Executors

class PremiumBilling(
    private val activity: Activity,
    private val store: Store,
    private val render: (message: String, ready: Boolean, busy: Boolean, prices: Map<String, String>) -> Unit,
    private val refresh: () -> Unit,
) : PurchasesUpdatedListener {
    /**
     * A single worker thread runs the blocking CloudAccount calls off the UI thread, one at a time
     * in submission order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * The session and its epoch are captured once; valid() compares them with the store's current
     * values, so results arriving after the session changes are ignored.
     */
    private val session = store.cloudSession()
    private val epoch = store.cloudSessionEpoch()
    private var binding = ""
    /**
     * This is volatile because valid() also runs on the worker thread inside deliver's loop.
     */
    @Volatile private var closed = false
    private var ready = false
    private var busy = false
    private var permitted = false
    private var active = false
    /**
     * Keys look like "premium:true" for a yearly plan or "essential:false" for a monthly one; each
     * maps to the product and its base-plan offer.
     */
    private var products: Map<String, Pair<ProductDetails, ProductDetails.SubscriptionOfferDetails>> = emptyMap()

    private var productIds: Set<String> = emptySet()
    /**
     * Maps each product id to its plan name, falling back to "premium" when the server gives none.
     */
    private var productPlans: Map<String, String> = emptyMap()
    private val client: BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    private fun valid(): Boolean = !closed && !activity.isDestroyed && !activity.isFinishing &&
        session != null && epoch == store.cloudSessionEpoch() && store.cloudSessionMatches(session)

    private fun ui(action: () -> Unit) = activity.runOnUiThread { if (valid()) action() }

    private fun update(message: String) = ui {
        // Only single-phase offers reach products, so the last pricing phase is the only phase and
        // holds the recurring price.
        val prices = products.mapValues { (_, product) -> product.second.pricingPhases.pricingPhaseList.last().formattedPrice }
        // Buying is enabled only when connected, permitted, not already subscribed, idle, and at
        // least one offer exists; the third flag allows actions such as restore whenever the
        // client is connected and idle.
        render(message, ready && permitted && !active && !busy && products.isNotEmpty(), ready && !busy, prices)
    }

    fun connect() {
        // Without a session, connect does nothing and render is never called.
        val current = session ?: return
        worker.execute {
            val payload = runCatching { CloudAccount.billingOptions(current) }.getOrNull()
            ui {
                // A failed call or a non-200 status leaves payment null, which leads to the "in
                // preparation" message below.
                val payment = payload?.takeIf { it.first == 200 }?.second
                val google = payment?.optJSONObject("stores")?.optJSONObject("google")
                val parsedIds = google?.optJSONArray("products")
                binding = payment?.optString("accountToken").orEmpty()
                // The server must list exactly 2 or 4 product ids; for example, a list of 3 ids
                // offers no purchase and never connects billing.
                if (parsedIds == null || parsedIds.length() !in setOf(2, 4) || binding.isEmpty()) {
                    update("Abonnements Google Play en préparation. Aucun achat n’est proposé.")
                    return@ui
                }
                productIds = (0 until parsedIds.length()).map(parsedIds::getString).toSet()
                productPlans = productIds.associateWith { google?.optJSONObject("productPlans")?.optString(it, "premium") ?: "premium" }
                // The check receives whether the installed app is flagged debuggable.
                permitted = storePurchaseAllowed(payment, google, activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
                client.startConnection(object : BillingClientStateListener {
                    override fun onBillingServiceDisconnected() { ready = false; update("Google Play déconnecté. Fermez puis rouvrez Option Premium.") }
                    override fun onBillingSetupFinished(result: BillingResult) {
                        // The session may have ended while the connection was being set up.
                        if (!valid()) return
                        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                            update("Google Play indisponible sur cet appareil.")
                            return
                        }
                        ready = true
                        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList((0 until parsedIds.length()).map { index ->
                            QueryProductDetailsParams.Product.newBuilder().setProductId(parsedIds.getString(index)).setProductType(BillingClient.ProductType.SUBS).build()
                        }).build()) { queryResult, details ->
                            ui {
                                if (queryResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                    update("Tarifs Google Play indisponibles. La restauration reste possible.")
                                    // Restore still runs, with automatic set, so owned
                                    // subscriptions are found even without prices.
                                    restore(true)
                                    return@ui
                                }
                                products = buildMap {
                                    for (product in details.productDetailsList) {
                                        for (offer in product.subscriptionOfferDetails.orEmpty()) {
                                            val phases = offer.pricingPhases.pricingPhaseList
                                            // Offers with several phases, such as a trial followed
                                            // by the regular price, are skipped.
                                            val phase = phases.singleOrNull() ?: continue
                                            // A non-null offerId marks a developer offer rather
                                            // than the base plan, so only base plans that renew
                                            // indefinitely are kept.
                                            if (offer.offerId != null || phase.recurrenceMode != ProductDetails.RecurrenceMode.INFINITE_RECURRING) continue
                                            // Only one-month and one-year periods are kept; any
                                            // other period, such as "P3M", is skipped.
                                            val yearly = when (phase.billingPeriod) { "P1M" -> false; "P1Y" -> true; else -> continue }
                                            // If two offers produce the same key, the later one
                                            // overwrites the earlier.
                                            put("${productPlans[product.productId]}:$yearly", product to offer)
                                        }
                                    }
                                }
                                ready = true
                                // Prices are loaded, so owned purchases are checked at once;
                                // automatic chooses the neutral message when nothing is found.
                                restore(true)
                            }
                        }
                    }
                })
            }
        }
    }

    fun purchase(yearly: Boolean, plan: String = "premium") {
        // Each guard returns silently, and so does a missing "plan:yearly" offer.
        if (!valid() || !ready || !permitted || active || busy) return
        val selected = products["$plan:$yearly"] ?: return
        busy = true
        update("Ouverture du paiement Google Play…")
        worker.execute {
            val checked = session?.let { runCatching { CloudAccount.entitlements(it) }.getOrNull() }
            ui {
                // Checkout is refused when the entitlement call fails, returns a non-200 status,
                // cannot be parsed by PremiumStatus, or reports the plan "essential" or "premium".
                if (checked == null || checked.first != 200 || PremiumStatus.parse(checked.second) == null || checked.second.optString("plan") in setOf("essential", "premium")) {
                    busy = false
                    update("Un abonnement est déjà actif ou le statut est indisponible. Aucun nouvel achat n’a été ouvert.")
                    return@ui
                }
                launch(selected.first, selected.second)
            }
        }
    }

    private fun launch(product: ProductDetails, offer: ProductDetails.SubscriptionOfferDetails) {
        // The account token ties the Google purchase to the server account, which verifyPurchase
        // later checks.
        val flow = BillingFlowParams.newBuilder()
            .setObfuscatedAccountId(binding)
            .setProductDetailsParamsList(listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product).setOfferToken(offer.offerToken).build()))
            .build()
        val result = client.launchBillingFlow(activity, flow)
        // On OK, busy stays true until onPurchasesUpdated delivers the result.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            busy = false
            update("Paiement Google Play non ouvert. Aucun droit n’a été attribué.")
        }
    }

    fun restore(automatic: Boolean = false) {
        if (!valid() || !ready || busy) return
        busy = true
        update("Vérification des achats Google Play…")
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()) { result, purchases ->
            ui {
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    busy = false
                    update("Restauration Google Play indisponible. Réessayez.")
                } else deliver(purchases, automatic)
            }
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) = ui {
        // busy is cleared first so that restore, which refuses while busy, can run for
        // ITEM_ALREADY_OWNED; the OK branch sets it again while verification runs.
        busy = false
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> { busy = true; deliver(purchases.orEmpty(), false) }
            BillingClient.BillingResponseCode.USER_CANCELED -> update("Achat annulé. Aucun changement à votre compte.")
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> restore()
            else -> update("Achat non validé. Utilisez Restaurer mes achats pour réessayer.")
        }
    }

    private fun deliver(purchases: List<Purchase>, automatic: Boolean) {
        // Purchases for products outside the configured ids are ignored; purchased and pending
        // ones are sent for verification.
        val relevant = purchases.filter { purchase -> purchase.products.any { it in productIds } }
        val complete = relevant.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED || it.purchaseState == Purchase.PurchaseState.PENDING }
        val current = session ?: return
        worker.execute {
            var verifiedActive = false
            var sandbox = false
            var verificationFailed = false
            for (purchase in complete) {
                // If the session becomes invalid mid-loop, the worker stops without any UI update.
                if (!valid()) return@execute
                val verified = runCatching { CloudAccount.verifyPurchase(current, purchase.purchaseToken) }.getOrNull()
                // One failed verification marks the whole result as failed, but the remaining
                // tokens are still checked.
                if (verified?.first != 200 || !verified.second.optBoolean("verified")) { verificationFailed = true; continue }
                verifiedActive = verifiedActive || verified.second.optBoolean("active")
                sandbox = sandbox || verified.second.optBoolean("sandbox")
            }
            ui {
                busy = false
                active = verifiedActive
                // The messages are checked in priority order; for example, a verified active
                // purchase next to a pending one still shows the pending message.
                when {
                    verificationFailed -> update("Validation serveur indisponible ou compte différent. Restaurez avec le compte Obsaren de l’achat.")
                    relevant.any { it.purchaseState == Purchase.PurchaseState.PENDING } ->
                        update("Paiement en attente de validation par Google Play. Aucun droit attribué.")
                    verifiedActive && sandbox -> update("Achat de test vérifié. Aucun droit payant de production.")
                    verifiedActive -> update("Abonnement vérifié. Pour éviter un double abonnement, aucun nouvel achat n’est proposé.")
                    automatic -> update("Offre en préparation. Prix fournis par Google Play ; aucun achat commercial activé.")
                    else -> update("Aucun abonnement Obsaren actif trouvé sur ce compte Google Play.")
                }
                // The caller's refresh runs after every delivered result, whichever message was
                // shown.
                refresh()
            }
        }
    }

    /**
     * closed is set first so that ui blocks and the worker loop already in flight stop through
     * valid().
     */
    fun close() { closed = true; client.endConnection(); worker.shutdown() }
}

/**
 * Checkout is offered only when the billing options are in "commercial" mode, as the entitlements name it;
 * a debuggable build also needs Google sandbox purchases (a JSON true).
 */
private fun storePurchaseAllowed(payment: org.json.JSONObject?, google: org.json.JSONObject?, debuggable: Boolean): Boolean =
    payment?.opt("mode") == "commercial" && (!debuggable || google?.opt("sandbox") == true)
