/*
 * Builds and shows the full-screen plans dialog for a TV remote: three offer cards, a
 * monthly/yearly toggle, live prices, the account status and the purchase, restore, refresh and
 * close buttons. Selection state is held in local variables that the `render` lambda reads; card
 * focus, toggle clicks, billing callbacks and status responses all change that state and then call
 * `render`. When the dialog is shown, it renders once, places the initial focus, starts a
 * background status request and connects `PremiumBilling`. Dismissing it cancels pending status
 * results, closes any open details dialog and closes billing.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

// Écran des offres : cartes Gratuit, Essentiel et Premium, prix Play, achat
// et statut du compte connecté (cloudSession).
object PremiumScreen {

    /**
     * Builds the whole view tree, wires D-pad focus links between the cards and buttons, shows the
     * dialog and returns it already showing. Any `initialPlan` other than "premium" opens with
     * essential selected and focus on the monthly toggle.
     */
    fun show(activity: Activity, store: Store, initialPlan: String = "essential"): AlertDialog {
        // Palette resserrée : ambre en accent, ivoire sur nuit, gris chaud.
        val amber = Color.rgb(239, 168, 121)
        val ivory = Color.rgb(246, 244, 239)
        val muted = Color.rgb(183, 191, 191)

        // Outer column. The cards row takes the leftover height through its weight of 1, so the
        // header, status, buttons and legal rows keep their natural height.
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 24), dp(activity, 18), dp(activity, 24), dp(activity, 14))
            background = surface(activity, Color.rgb(13, 19, 21), 24)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        // Segmented period toggle. `render` repaints these two buttons, so which one looks
        // selected always follows `yearly`, not focus.
        val monthlyButton = action(activity, ivory, "Mensuel", "premium-monthly")
        val yearlyButton = action(activity, ivory, "Annuel", "premium-yearly")
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(ivory, activity, "LES OFFRES OBSAREN", 10f, amber, true).apply {
                    letterSpacing = 0.16f
                })
                addView(label(ivory, activity, "Votre cinéma, à votre rythme.", 25f, ivory, true).apply { setPadding(0, dp(activity, 5), 0, dp(activity, 5)) })
                addView(label(ivory, activity, "Sélectionnez une offre, puis appuyez sur OK pour découvrir ses avantages.", 13f, muted))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(activity, 3), dp(activity, 3), dp(activity, 3), dp(activity, 3))
                background = surface(activity, Color.rgb(23, 30, 32), 24)
                addView(monthlyButton, LinearLayout.LayoutParams(dp(activity, 98), dp(activity, 38)))
                addView(yearlyButton, LinearLayout.LayoutParams(dp(activity, 98), dp(activity, 38)).apply { marginStart = dp(activity, 4) })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        // The tag gives the status line a lookup key. Two lines are allowed so that a description
        // plus the appended AI-search count can fit.
        val status = label(ivory, activity, "Connectez-vous pour consulter votre statut. Votre compte reste gratuit.", 11f, muted).apply {
            tag = "premium-status"
            maxLines = 2
            setPadding(0, dp(activity, 10), 0, dp(activity, 12))
        }
        root.addView(status)

        // With clipping off, each card's focused surface can draw beyond its slot without being
        // cut off by the row.
        val cards = LinearLayout(activity).apply {
            tag = "offer-cards"
            clipChildren = false
        }
        root.addView(cards, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        // État de la sélection et prix par défaut, en centimes.
        var selectedPlan = if (initialPlan == "premium") "premium" else "essential"
        // Monthly prices show first. Every period change goes through the toggle listeners, which
        // set this flag and then call `render`.
        var yearly = false
        // Fallback prices in cents, used by `render` until a status response replaces them. For
        // example, 390 is shown as "3,90 € / mois".
        var premiumMonthlyCents = 390L
        var premiumYearlyCents = 3990L
        var essentialMonthlyCents = 190L
        var essentialYearlyCents = 1490L
        // Store price strings keyed "plan:yearly", for example "premium:true". When a key is
        // present, its string replaces the cents fallback, and only a present key can enable
        // checkout.
        var prices = emptyMap<String, String>()
        // Set only by the billing callback. Until it reports ready, the checkout button stays
        // hidden.
        var canSubscribe = false
        // Remplacé plus bas, une fois les cartes et les boutons en place.
        var render: () -> Unit = {}
        // `render` updates this label to match `selectedPlan`, so this starting text only matters
        // before the first render.
        val checkout = action(activity, ivory, "Choisir Essentiel", "premium-checkout")
        // Le bouton de souscription n'est visible que lorsque la facturation
        // signale être prête.
        checkout.isEnabled = false
        checkout.visibility = View.GONE
        // Restore is shown and enabled only when the billing callback reports `available`.
        val restore = action(activity, ivory, "Restaurer mes achats", "premium-restore")
        restore.isEnabled = false
        restore.visibility = View.GONE
        // This Button shares its name with the local function `refreshStatus()` declared below.
        // Kotlin resolves `refreshStatus()` to the function and `refreshStatus.x` to this button.
        val refreshStatus = action(activity, ivory, "Actualiser mon statut", "premium-refresh")
        val close = action(activity, ivory, "Fermer", "premium-close")
        val pricing = label(ivory, activity, "Abonnements en préparation. Aucun achat disponible.", 11f, muted).apply { maxLines = 2 }
        // Maps each plan to its card ScrollView and price TextView. Insertion order is free,
        // essential, premium, and the focus wiring and `render` look entries up with `getValue`,
        // so all three cards must exist first.
        val priceViews = LinkedHashMap<String, Pair<ScrollView, TextView>>()
        // A one-slot array so the nested closures can both read and clear the current details
        // dialog.
        val detailsDialogRef = arrayOfNulls<AlertDialog>(1)

        // Opens a second dialog with the full benefits of one plan, anchored to the card that was
        // clicked. If a details dialog is already showing, the call does nothing, so repeated OK
        // presses cannot stack dialogs.
        fun showFeatureDetails(anchor: View, planKey: String) {
            if (detailsDialogRef[0]?.isShowing == true) return
            fun detailFeature(parent: LinearLayout, title: String, body: String) {
                parent.addView(label(ivory, activity, title, 17f, ivory, true))
                parent.addView(label(ivory, activity, body, 15f, muted).apply {
                    setPadding(0, dp(activity, 4), 0, dp(activity, 17))
                })
            }
            // Any key other than "free" or "essential" is treated as Premium, here and in the
            // branches below.
            val planName = when (planKey) {
                "free" -> "Gratuit"
                "essential" -> "Essentiel"
                else -> "Premium"
            }
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 30), dp(activity, 22), dp(activity, 30), dp(activity, 20))
                background = surface(activity, Color.rgb(13, 19, 21), 24)
            }
            root.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(label(ivory, activity, planName, 29f, ivory, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                // Copies the card's price text as `render` last set it, period suffix included.
                // `toString` drops the smaller-size span, and the larger label size applies to the
                // whole string.
                addView(label(ivory, activity, priceViews.getValue(planKey).second.text.toString(), 25f, amber, true))
            })
            root.addView(label(ivory, activity, when (planKey) {
                "free" -> "Sans abonnement · sauvegarde d’un appareil."
                "essential" -> "Pour votre foyer · tout le gratuit, et en plus."
                else -> "Pour votre foyer · tout Essentiel, et en plus."
            }, 14f, muted).apply { setPadding(0, dp(activity, 6), 0, dp(activity, 14)) })
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 6), dp(activity, 8), dp(activity, 14), dp(activity, 8))
            }
            // Each branch fills the scrolling body with that plan's feature blocks. The provider
            // notice after the branches is added for every plan.
            if (planKey == "free") {
                detailFeature(content, "Votre catalogue, dans une interface soignée",
                    "Parcourez les films, séries, chaînes en direct et replays de votre fournisseur, avec des aperçus vidéo. Retrouvez un titre grâce à la recherche et aux catégories.")
                detailFeature(content, "Vos données locales, même sans compte",
                    "Chacun retrouve ses profils, favoris et reprises sur cette TV.")
                detailFeature(content, "Sauvegarde gratuite d’un appareil",
                    "Créez votre compte gratuit pour sauvegarder vos profils, favoris et reprises et les récupérer si vous changez d’appareil. Essentiel ajoute la synchronisation entre plusieurs appareils.")
                detailFeature(content, "Votre fournisseur depuis le téléphone",
                    "Saisissez ses informations dans votre espace Obsaren depuis votre téléphone. L’appareil sauvegardé récupère la configuration sans saisie à la télécommande.")
                detailFeature(content, "Films et épisodes à emporter sur Apple",
                    "Téléchargez-les sur Mac, iPhone ou iPad pour les regarder hors connexion. Les téléchargements sont inclus dans le gratuit ; leur fiabilité reste en cours de validation.")
                detailFeature(content, "La télécommande depuis votre iPhone ou iPad",
                    "Pilotez une TV Obsaren associée depuis l’application. Essentiel ajoute le choix d’un film sur votre téléphone ou tablette pour le lancer sur la TV.")
            } else if (planKey == "essential") {
                detailFeature(content, "Vos envies réunies dans « Pour vous »",
                    "Sélectionnez qui regarde ce soir. Obsaren croise les préférences de chacun pour vous proposer un film à partager.")
                detailFeature(content, "Du téléphone au grand écran",
                    "Choisissez un film sur votre iPhone ou iPad et lancez-le en un geste sur une TV Obsaren associée.")
                detailFeature(content, "Vos profils, favoris et reprises partout",
                    "Retrouvez-les synchronisés sur tous vos appareils pour passer d’un écran à l’autre.")
                detailFeature(content, "Votre fournisseur, configuré une seule fois",
                    "Récupérez sa configuration en toute sécurité sur vos autres appareils, avec le même compte Obsaren.")
                detailFeature(content, "Tous les avantages du gratuit",
                    "Films, séries, direct, replay, recherche par titre, aperçus vidéo, télécommande et téléchargements sur Apple. La recherche IA est proposée avec Premium.")
            } else {
                detailFeature(content, "Vos recherches enrichies par l’intelligence artificielle",
                    "Décrivez ce que vous avez envie de regarder, même sans connaître le titre. Explorez les films, séries et replays de votre catalogue avec vos propres mots.")
                detailFeature(content, "Quelques idées pour commencer",
                    "« Une comédie à regarder en famille »\n« Un film d’auteur primé au Festival de Cannes »\n« Le dernier JT de TF1 »")
                detailFeature(content, "Tous les avantages d’Essentiel",
                    "« Pour vous » réunit les goûts du foyer, vos profils, favoris et reprises se synchronisent, votre fournisseur vous suit et vous lancez un film depuis votre iPhone ou iPad sur une TV associée.")
                // Only the premium details carry this quota note. Its bottom padding separates it
                // from the shared notice that follows.
                content.addView(label(ivory, activity, "Inclut 20 recherches IA par mois, partagées par votre foyer. La même demande réessayée pendant 15 minutes ne consomme pas de recherche supplémentaire. Quota renouvelé chaque premier du mois.", 12f, muted).apply {
                    setPadding(0, 0, 0, dp(activity, 16))
                })
            }
            content.addView(label(ivory, activity, "Obsaren ne fournit aucun film, chaîne ni abonnement IPTV. Votre propre fournisseur reste nécessaire.", 12f, muted))
            // The ScrollView itself takes focus and blocks its children, so up and down arrows
            // scroll the text instead of moving focus into the labels.
            val scroller = ScrollView(activity).apply {
                id = View.generateViewId()
                tag = "plan-detail-scroll"
                isFocusable = true
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                addView(content)
                isVerticalScrollBarEnabled = true
            }
            root.addView(scroller, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            root.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(activity, 12), 0, 0)
                addView(label(ivory, activity, "↑ ↓ Parcourir les avantages", 12f, muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val back = action(activity, ivory, "Retour aux offres", "plan-detail-back")
                addView(back, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 40)))
                back.setOnClickListener { detailsDialogRef[0]?.dismiss() }
                // Down from the text reaches the back button and up returns to the text. Both ids
                // exist because the scroller and `action` each generate one.
                scroller.nextFocusDownId = back.id
                back.nextFocusUpId = scroller.id
            })
            // `setView` with zero padding lets the rounded root fill the window. Size,
            // transparency and dim are applied in the show listener, once the window exists.
            val detailsDialog = AlertDialog.Builder(activity).create().apply {
                setView(root, 0, 0, 0, 0)
                // Clearing the slot allows the dialog to open again. Focus goes back to the card
                // that opened it, so the D-pad position is kept.
                setOnDismissListener {
                    detailsDialogRef[0] = null
                    anchor.requestFocus()
                }
                setOnShowListener {
                    window?.apply {
                        // 86% by 90% of the screen: on a 1920×1080 display this gives 1651×972
                        // after truncation.
                        setLayout((activity.resources.displayMetrics.widthPixels * 0.86).toInt(), (activity.resources.displayMetrics.heightPixels * 0.9).toInt())
                        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        setDimAmount(0.80f)
                        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    }
                    scroller.requestFocus()
                }
            }
            detailsDialogRef[0] = detailsDialog
            detailsDialog.show()
        }

        // Builds one focusable card and adds it to the cards row, then records its ScrollView and
        // price label in `priceViews`. Premium uses a warmer fill and an amber edge, and the other
        // plans use the neutral ones.
        fun offerCard(plan: String, name: String, kicker: String, short: String, points: List<Pair<String, String>>) {
            val premium = plan == "premium"
            val fill = if (premium) Color.rgb(42, 31, 27) else Color.rgb(24, 32, 34)
            val edge = if (premium) Color.argb(105, 239, 168, 121) else Color.argb(45, 255, 255, 255)
            val content = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(activity, 19), dp(activity, 17), dp(activity, 19), dp(activity, 17))
                addView(label(ivory, activity, kicker, 9f, if (plan == "free") muted else amber, true).apply { letterSpacing = 0.11f })
                addView(label(ivory, activity, name, 22f, ivory, true).apply { setPadding(0, dp(activity, 7), 0, dp(activity, 8)) })
                // Paid cards start with an empty price. `render` fills it with the formatted
                // amount and period, while the free card keeps its fixed text.
                val price = label(ivory, activity, if (plan == "free") "0 €" else "", 31f, ivory, true)
                price.tag = "$plan-price"
                addView(price.apply { setPadding(0, 0, 0, dp(activity, 4)) })
                addView(label(ivory, activity, short, 11f, muted).apply { setPadding(0, 0, 0, dp(activity, 13)) })
                addView(View(activity).apply { setBackgroundColor(Color.argb(30, 255, 255, 255)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1)).apply { bottomMargin = dp(activity, 12) })
                points.forEach { (title, description) ->
                    addView(label(ivory, activity, title, 13.5f, if (premium && title.startsWith("20 recherches")) amber else ivory, true))
                    // A blank description adds no body line, and the title is still followed by
                    // the spacer.
                    if (description.isNotBlank()) addView(label(ivory, activity, description, 12f, muted).apply { setPadding(0, dp(activity, 3), 0, 0) })
                    // A 1-pixel-wide view, 6 dp tall, used only as vertical spacing between
                    // points.
                    addView(View(activity), LinearLayout.LayoutParams(1, dp(activity, 6)))
                }
            }
            // Each card is a ScrollView that takes focus as a whole. Its children are blocked, so
            // left and right move between cards, up and down follow the ids set later, and OK
            // triggers the click listener.
            val container = ScrollView(activity).apply {
                id = View.generateViewId()
                tag = "plan-$plan"
                isFocusable = true
                isFocusableInTouchMode = true
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                isVerticalScrollBarEnabled = false
                clipToOutline = true
                addView(content)
                // Spoken summary for accessibility services, since the blocked child labels are
                // never focused individually.
                contentDescription = buildString { append(name); append(". "); append(short); append(". Appuyez sur OK pour découvrir les avantages. Utilisez les flèches gauche et droite pour comparer les offres.") }
                setOnClickListener { showFeatureDetails(this, plan) }
                // The scrollbar appears only while the card is focused, and the background is
                // rebuilt through `TvFocus.surface` with the current focus state.
                setOnFocusChangeListener { _, focused ->
                    isVerticalScrollBarEnabled = focused
                    background = TvFocus.surface(this, surface(activity, fill, 18, edge), focused, radius = 18f)
                    if (focused) {
                        // Focusing a paid card makes it the selected plan and re-renders the
                        // checkout label and focus links. Focusing the free card leaves the
                        // selection unchanged.
                        if (plan != "free") {
                            selectedPlan = plan
                            render()
                        }
                        // Moving up from the refresh or close buttons returns to whichever card
                        // was focused last.
                        refreshStatus.nextFocusUpId = id; close.nextFocusUpId = id
                    }
                }
                background = surface(activity, fill, 18, edge)
            }
            // `childCount` is read before this card is added, so only the second and third cards
            // get the 12 dp gap.
            cards.addView(container, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                if (cards.childCount > 0) marginStart = dp(activity, 12)
            })
            // Finds the price label through the "plan-price" tag set above.
            priceViews[plan] = container to container.findViewWithTag<TextView>("$plan-price")
        }

        // The call order sets the left-to-right card order and the `priceViews` order. The focus
        // wiring below assumes free, essential, premium.
        offerCard(
            "free", "Gratuit", "POUR COMMENCER", "Sans abonnement", listOf(
                "Films, séries, direct et replay" to "Recherche et aperçus vidéo.",
                "Profils, favoris et reprises" to "Enregistrés sur cette TV.",
                "Sauvegarde d’un appareil" to "Retrouvez vos données sur son remplaçant.",
                "Fournisseur depuis le téléphone" to "Configurez-le dans votre compte Obsaren.",
                "Téléchargements sur Apple" to "Mac, iPhone et iPad, hors connexion."
            )
        )
        offerCard(
            "essential", "Essentiel", "LE CINÉMA EN FAMILLE", "Tout le gratuit, pour votre foyer", listOf(
                "Un film choisi ensemble" to "« Pour vous » réunit vos goûts.",
                "Du téléphone au grand écran" to "Depuis votre iPhone ou iPad.",
                "Vos appareils réunis" to "Profils, favoris, reprises et fournisseur."
            )
        )
        offerCard(
            "premium", "Premium", "VOS ENVIES, AVEC L’IA", "Tout Essentiel, avec la recherche IA", listOf(
                "Décrivez votre envie" to "Films, séries et replays avec vos mots.",
                "Même sans connaître le titre" to "« Une comédie en famille »",
                "Tous les avantages d’Essentiel" to "Pour vous, synchronisation et envoi TV."
            )
        )
        // Bottom action row: the billing message takes the remaining width, then checkout,
        // restore, refresh and close follow in that order. Hidden buttons take no space because
        // they are GONE.
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(activity, 12), 0, 0)
            addView(pricing, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            listOf(checkout, restore, refreshStatus, close).forEach {
                addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(activity, 38)).apply { marginStart = dp(activity, 8) })
            }
        })

        // Appends the legal links and the renewal notices under the action row. Manage calls
        // `PrivacyScreen.external` with the store's subscriptions page and a label.
        fun renderLegalAndLife() {
            root.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                listOf(
                    action(activity, ivory, "Confidentialité", "premium-privacy").also { it.setOnClickListener { PrivacyScreen.legal(activity, "privacy") } },
                    action(activity, ivory, "Conditions", "premium-terms").also { it.setOnClickListener { PrivacyScreen.legal(activity, "terms") } },
                    action(activity, ivory, "Gérer l’abonnement", "premium-manage").also { it.setOnClickListener { PrivacyScreen.external(activity, "https://play.google.com/store/account/subscriptions", "Gérer mon abonnement Google") } }
                ).forEach { addView(it) }
            })
            root.addView(label(ivory, activity, "Renouvellement automatique jusqu’à résiliation dans le store. Le prix et la durée affichés par Google Play font référence.", 10f, muted))
            root.addView(label(ivory, activity, "Votre propre fournisseur reste nécessaire. Obsaren ne fournit aucun contenu. Accès pilote préservé · hors connexion Apple en validation.", 10f, muted).apply { setPadding(0, dp(activity, 8), 0, 0) })
        }
        renderLegalAndLife()

        // D-pad links between cards. Each end card points to itself on its outer side, so focus
        // stops there instead of leaving the row.
        val cardScrollViews = priceViews.mapValues { it.value.first }
        val freeScroll = cardScrollViews.getValue("free")
        val essentialScroll = cardScrollViews.getValue("essential")
        val premiumScroll = cardScrollViews.getValue("premium")
        freeScroll.nextFocusLeftId = freeScroll.id; freeScroll.nextFocusRightId = essentialScroll.id
        essentialScroll.nextFocusLeftId = freeScroll.id; essentialScroll.nextFocusRightId = premiumScroll.id
        premiumScroll.nextFocusLeftId = essentialScroll.id; premiumScroll.nextFocusRightId = premiumScroll.id
        // Same end-stop rule for the period toggle: left of monthly and right of yearly stay in
        // place.
        monthlyButton.nextFocusLeftId = monthlyButton.id
        monthlyButton.nextFocusRightId = yearlyButton.id
        yearlyButton.nextFocusLeftId = monthlyButton.id
        yearlyButton.nextFocusRightId = yearlyButton.id
        // Recomputes everything that depends on the selection state. It writes both paid prices,
        // sets the checkout label, enabled state and visibility, repaints the toggle, and points
        // toggle-down at the selected card and card-up at the active toggle button. Checkout needs
        // `canSubscribe` plus a store price for the exact plan and period, for example
        // "essential:false".
        render = {
            listOf("essential", "premium").forEach { plan ->
                val cents = if (plan == "essential") {
                    if (yearly) essentialYearlyCents else essentialMonthlyCents
                } else {
                    if (yearly) premiumYearlyCents else premiumMonthlyCents
                }
                // Without a store string, cents are formatted with the French locale: 1490 becomes
                // "14,90 €", and the period then adds " / an".
                val fresh = prices["$plan:$yearly"] ?: String.format(Locale.FRANCE, "%.2f €", cents / 100.0)
                val period = if (yearly) " / an" else " / mois"
                val value = fresh + period
                // Only the period suffix is scaled to 46%, starting right after the amount's
                // length, so the amount stays at full size.
                priceViews.getValue(plan).second.text = SpannableString(value).apply {
                    setSpan(RelativeSizeSpan(0.46f), fresh.length, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            checkout.text = if (selectedPlan == "premium") "Choisir Premium" else "Choisir Essentiel"
            checkout.isEnabled = canSubscribe && prices.containsKey("$selectedPlan:$yearly")
            checkout.visibility = if (canSubscribe) View.VISIBLE else View.GONE
            listOf(monthlyButton to !yearly, yearlyButton to yearly).forEach { (button, enabled) ->
                button.isSelected = enabled
                // The active period gets dark text on an amber pill, and the inactive one gets
                // ivory text on a transparent pill.
                button.setTextColor(if (enabled) Color.rgb(20, 24, 25) else ivory)
                button.background = TvFocus.surface(button, surface(activity, if (enabled) amber else Color.TRANSPARENT, 20, Color.TRANSPARENT), button.hasFocus(), radius = 20f)
            }
            val selectedOfferScroll = priceViews.getValue(selectedPlan).first
            monthlyButton.nextFocusDownId = selectedOfferScroll.id
            yearlyButton.nextFocusDownId = selectedOfferScroll.id
            priceViews.values.forEach { (scroll, _) ->
                scroll.nextFocusUpId = if (yearly) yearlyButton.id else monthlyButton.id
                // Down from any card always goes to the refresh button, whichever plan is
                // selected.
                scroll.nextFocusDownId = refreshStatus.id
            }
        }
        // Clicking sets the period, then re-renders the prices, the checkout state and the toggle
        // look.
        monthlyButton.setOnClickListener { yearly = false; render() }
        yearlyButton.setOnClickListener { yearly = true; render() }
        // These listeners replace the `draw` listener that `action` installed. The toggle's focus
        // look is then repainted by `render`, which passes `hasFocus()`.
        monthlyButton.setOnFocusChangeListener { _, _ -> render() }
        yearlyButton.setOnFocusChangeListener { _, _ -> render() }
        // The main dialog is created here so that the status callback and the listeners below can
        // check it and dismiss it.
        val dialog = AlertDialog.Builder(activity).create().apply {
            setView(root, 0, 0, 0, 0)
        }

        // Counter of status requests. A response is applied only if its id is still the latest,
        // and dismissing the dialog bumps the counter so late replies are dropped.
        var statusRequest = 0
        // Reads the cloud session and fetches entitlements on a background thread, then updates
        // the status text and prices on the UI thread. Without a session, it only shows the
        // sign-in hint.
        fun refreshStatus() {
            val requestId = ++statusRequest
            // The session and its epoch are captured before the request, so the response can be
            // checked against the account that is current when it arrives.
            val session = store.cloudSession()
            val epoch = store.cloudSessionEpoch()
            if (session == null) { status.text = "Connectez-vous pour consulter votre statut. Votre compte reste gratuit."; return }
            status.text = "Vérification du statut…"; refreshStatus.isEnabled = false
            // `runCatching` turns any failure of the network call into a null result, which then
            // shows the "unavailable" message.
            Thread {
                val result = runCatching { CloudAccount.entitlements(session) }.getOrNull()
                activity.runOnUiThread {
                    // Dropped if the dialog or activity has gone away, or if a newer request
                    // started. Only a response that passes re-enables the refresh button.
                    if (!dialog.isShowing || activity.isDestroyed || activity.isFinishing || requestId != statusRequest) return@runOnUiThread; refreshStatus.isEnabled = true
                    // If the session changed during the request, the response is ignored and the
                    // user is asked to reopen.
                    if (epoch != store.cloudSessionEpoch() || !store.cloudSessionMatches(session)) { status.text = "Le compte a changé. Fermez puis rouvrez les offres Obsaren."; return@runOnUiThread }
                    // Only an HTTP 200 response body is parsed. Any other status leaves `service`
                    // null.
                    val payload = result?.takeIf { it.first == 200 }?.second
                    val service = payload?.let { PremiumStatus.parse(it) }
                    status.text = service?.description() ?: "Statut indisponible. Vérifiez la connexion ou reconnectez votre compte."
                    val allowance = payload?.optJSONObject("aiAllowance")
                    // The remaining count is appended only for an enforced premium allowance with
                    // a value from 0 to 20. A missing value reads as -1 and is skipped.
                    if (service?.plan == "premium" && allowance?.optBoolean("enforced") == true) {
                        val remaining = allowance.optInt("remaining", -1)
                        if (remaining in 0..20) status.append("\n${allowance.getInt("remaining")} recherches IA disponibles ce mois.")
                    }
                    // A parsed status replaces all four fallback prices, then `render` shows them.
                    // This is skipped on failure, so the previous prices stay.
                    service?.let {
                        premiumMonthlyCents = it.monthlyCents
                        premiumYearlyCents = it.yearlyCents
                        essentialMonthlyCents = it.essentialMonthlyCents
                        essentialYearlyCents = it.essentialYearlyCents
                        render()
                    }
                }
            }.start()
        }

        // The first callback receives the billing message, whether purchase is ready, whether
        // restore is available, and the store price map, then re-renders. The second callback
        // refreshes the account status.
        val billing = PremiumBilling(
            activity, store,
            { message, ready, available, fresh ->
                pricing.text = message
                canSubscribe = ready
                restore.isEnabled = available
                restore.visibility = if (available) View.VISIBLE else View.GONE
                prices = fresh
                render()
            },
            { refreshStatus() }
        )
        // Buys using the period and plan selected at the moment of the click.
        checkout.setOnClickListener {
            billing.purchase(yearly, selectedPlan)
        }
        restore.setOnClickListener { billing.restore() }
        refreshStatus.setOnClickListener { refreshStatus() }
        close.setOnClickListener { dialog.dismiss() }
        // Invalidates any in-flight status reply, closes an open details dialog and releases
        // billing.
        dialog.setOnDismissListener { statusRequest++; detailsDialogRef[0]?.dismiss(); billing.close() }
        // The window is sized to 94% of each screen dimension, with a transparent background so
        // the rounded root shows, and dimmed behind.
        dialog.setOnShowListener {
            dialog.window?.apply {
                // Modal presque plein écran.
                setLayout(
                    (activity.resources.displayMetrics.widthPixels * 0.94).toInt(),
                    (activity.resources.displayMetrics.heightPixels * 0.94).toInt()
                )
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setDimAmount(0.74f)
                addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            // `render` runs before focus is requested, so the toggle and card links already exist
            // when the first focus change fires. The status request and `billing.connect` start
            // only once the dialog is visible.
            render()
            if (initialPlan == "premium") premiumScroll.requestFocus() else monthlyButton.requestFocus()
            // Actualise le statut du compte dès l'ouverture, puis connecte la facturation.
            refreshStatus()
            billing.connect()
        }
        dialog.show()
        return dialog
    }

    /**
     * Converts dp to pixels and truncates: at density 1.5, 3 dp gives 4 px.
     */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Rounded background with a 1 dp border. The default stroke is a faint white.
     */
    private fun surface(activity: Activity, color: Int, radius: Int = 18, stroke: Int = Color.argb(45, 255, 255, 255)): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(activity, radius).toFloat()
            setColor(color)
            setStroke(dp(activity, 1), stroke)
        }

    /**
     * Shared text style: sans-serif, regular or bold, no extra font padding and 2 dp of added line
     * spacing.
     */
    private fun label(parent: Int, activity: Activity, text: String, size: Float, color: Int, bold: Boolean = false): TextView =
        TextView(activity).apply {
            this.text = text
            setTextSize(size)
            setTextColor(color)
            typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            includeFontPadding = false
            setLineSpacing(dp(activity, 2).toFloat(), 1f)
        }

    /**
     * Compact button with a generated id for focus links and a tag as a lookup key. All minimum
     * sizes are cleared so the layout params alone decide its size.
     */
    private fun action(activity: Activity, color: Int, title: String, contractTag: String): Button = Button(activity).apply {
        id = View.generateViewId()
        tag = contractTag
        text = title
        textSize = 13f
        isAllCaps = false
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        setPadding(dp(activity, 16), 0, dp(activity, 16), 0)
        setTextColor(color)
        // Repaints the dark pill through `TvFocus.surface` using the current focus state, both at
        // creation and on each focus change.
        fun draw() {
            background = TvFocus.surface(this, surface(activity, Color.rgb(35, 43, 45), 20), hasFocus(), radius = 20f)
        }
        setOnFocusChangeListener { _, _ -> draw() }
        draw()
    }
}
