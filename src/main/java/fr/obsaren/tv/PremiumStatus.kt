/*
 * Holds one account's subscription status: plan, expiry time, offer prices in cents, mode and a
 * search capability flag. `parse` builds it from a server JSON object and checks every field,
 * returning null instead of throwing on any mismatch. `allows` gates features from the plan, the
 * expiry and the mode, and `description` renders French status text.
 */
package fr.obsaren.tv

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

data class PremiumStatus(
    val plan: String,
    val expiresAt: Long?,
    val monthlyCents: Long,
    val yearlyCents: Long,
    val sandbox: Boolean = false,
    val essentialMonthlyCents: Long = 190,
    val essentialYearlyCents: Long = 1490,
    val mode: String = "commercial",
    val intelligentSearch: Boolean = false
) {
    /** Un abonnement expiré n’ouvre aucune fonction, même en mode pilote. */
    fun allows(feature: String, now: Long = System.currentTimeMillis()): Boolean {
        // A paid plan with a null expiry counts as 0, so it is treated as expired. This check runs
        // before the pilot check, so an expired plan stays locked even in pilot mode.
        if (plan in setOf("premium", "essential") && (expiresAt ?: 0) <= now) return false
        // Pilot mode opens every feature for plans that are not expired.
        if (mode == "pilot") return true
        // householdRecommendations and tvCasting need any paid plan. Every other feature needs
        // premium and intelligentSearch together.
        return if (feature in setOf("householdRecommendations", "tvCasting")) plan in setOf("premium", "essential") else plan == "premium" && intelligentSearch
    }
    fun description(): String {
        val sandboxPrefix = if (sandbox) "Test sandbox · " else ""
        // The paid branches format expiresAt with a French medium date. `parse` only accepts paid
        // plans with a non-null expiry.
        return when (plan) {
            "premium" -> sandboxPrefix + "Premium actif jusqu’au " +
                DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.FRANCE).format(Date(expiresAt!!)) +
                ". Ce statut ne confirme pas un paiement ni un renouvellement automatique."
            "essential" -> sandboxPrefix + "Essentiel actif jusqu’au " +
                DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.FRANCE).format(Date(expiresAt!!)) + "."
            "pilot" -> "Compte gratuit · accès pilote. Les fonctions actuelles restent accessibles sans abonnement payant."
            else -> "Compte gratuit : sauvegarde d’un appareil et fournisseur depuis le téléphone. Essentiel synchronise plusieurs appareils."
        }
    }
    companion object {
        /**
         * runCatching turns any missing key, wrong JSON type or failed require/error into a null
         * result.
         */
        fun parse(value: JSONObject, now: Long = System.currentTimeMillis()): PremiumStatus? = runCatching {
            val plan = value.getString("plan")
            val mode = value.getString("mode")
            require(plan in setOf("free", "pilot", "essential", "premium") && mode in setOf("pilot", "commercial"))
            // The value must be a real JSON boolean, so the string "true" is rejected.
            val compatiblePremium = value["premium"] as? Boolean ?: error("Invalid premium status")
            val expiresAt = if (value.isNull("expiresAt")) null else value.integer("expiresAt")
            // For example, essential needs premium=false and an expiry after now. Free must pair
            // with commercial mode, and pilot with pilot mode.
            if (plan in setOf("essential", "premium")) require(compatiblePremium == (plan == "premium") && expiresAt != null && expiresAt > now)
            else require(!compatiblePremium && expiresAt == null && (plan == "pilot" && mode == "pilot" || plan == "free" && mode == "commercial"))
            val offers = value.getJSONObject("offers")
            require(offers.getString("currency") == "EUR")
            val monthly = offers.getJSONObject("monthly")
            val yearly = offers.getJSONObject("yearly")
            require(monthly.getString("interval") == "month" && yearly.getString("interval") == "year")
            val monthlyCents = monthly.integer("amountCents")
            val yearlyCents = yearly.integer("amountCents")
            require(monthlyCents in 1..100_000 && yearlyCents in 1..1_000_000)
            val essential = offers.optJSONObject("essential")
            val essentialMonthly = essential?.getJSONObject("monthly")
            val essentialYearly = essential?.getJSONObject("yearly")
            if (essentialMonthly != null) require(essentialMonthly.getString("interval") == "month")
            if (essentialYearly != null) require(essentialYearly.getString("interval") == "year")
            // Missing essential offers fall back to 190 and 1490 cents, the same as the
            // constructor defaults.
            val essentialMonthlyCents = essentialMonthly?.integer("amountCents") ?: 190L
            val essentialYearlyCents = essentialYearly?.integer("amountCents") ?: 1490L
            require(essentialMonthlyCents in 1..100_000 && essentialYearlyCents in 1..1_000_000)
            // intelligentSearch is true only when capabilities holds the boolean true.
            PremiumStatus(plan, expiresAt, monthlyCents, yearlyCents, value.optBoolean("sandbox"), essentialMonthlyCents, essentialYearlyCents, mode, value.optJSONObject("capabilities")?.opt("intelligentSearch") == true)
        }.getOrNull()
        private fun JSONObject.integer(name: String): Long {
            val number = get(name) as? Number ?: error("Not a number")
            // Rejects fractions: 12.0 passes as 12, but 12.5 fails because 12.0 ≠ 12.5.
            require(number.toDouble().isFinite() && number.toDouble() == number.toLong().toDouble())
            return number.toLong()
        }
    }
}
