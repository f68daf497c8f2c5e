/*
 * Builds a replay browser inside the supplied LinearLayout: a strip of channels, then rows of
 * grouped shows for the chosen channel, an optional full list and a day-by-day guide, and dialogs
 * for a show's editions and for one programme's details. Network and lookup work runs on three
 * fixed thread pools, and each result is posted to the main Handler. There, `closed` drops every
 * late reply, and `revision` also drops replies for channels that are no longer selected. The host
 * calls load() once and close() when leaving. A non-blank searchQuery swaps channel browsing for a
 * search run on all channels at once, with a ranking pass added when smartSearch is set.
 */
package fr.obsaren.tv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.Executors

/** Archive-programme browser, with repeated broadcasts grouped by show. */
class ReplayPanel(
    private val activity: Activity,
    private val repo: Repository,
    private val store: Store,
    private val body: LinearLayout,
    private val main: Handler,
    private val catalogueTitles: List<Title>? = null,
    private val searchQuery: String = "",
    private val smartSearch: Boolean = false,
    private val play: (Title, Long) -> Unit,
) {
    /**
     * Two threads for the channel list, per-channel programme loads and the smart-search ranking
     * step.
     */
    private val work = Executors.newFixedThreadPool(2)
    /**
     * One task per channel during a search, so at most four guides are fetched at the same time.
     */
    private val searchWork = Executors.newFixedThreadPool(4)
    /**
     * Runs artwork lookups by show name, kept apart so slow image requests do not delay guide
     * loads.
     */
    private val imageWork = Executors.newFixedThreadPool(2)
    /**
     * Keyed by folded show name. A stored null records a lookup that found nothing, so containsKey
     * separates "asked, no image" from "never asked" and the request is not repeated.
     */
    private val artCache = mutableMapOf<String, String?>()
    /**
     * Keys whose lookup is in flight; a false result from add stops a second request for the same
     * show.
     */
    private val artPending = mutableSetOf<String>()
    /**
     * Every ImageView waiting for a key's cover. select and drawCollections clear it when they
     * rebuild the guide.
     */
    private val artTargets = mutableMapOf<String, MutableList<ImageView>>()
    /**
     * Bumped by each select and by close; a posted reply whose captured number differs is dropped,
     * so only the latest channel's programmes are drawn.
     */
    private var revision = 0
    /**
     * Set by close; every posted callback checks it first, because tasks already running can still
     * finish and post after the pools are shut down.
     */
    private var closed = false
    /**
     * The one dialog tracked at a time; editions dismisses the previous one before showing, and
     * the Close buttons dismiss through this reference.
     */
    private var dialog: AlertDialog? = null
    /**
     * Accent for active card strokes and small headings; `muted` colours secondary text.
     */
    private val peach = 0xFFEFA879.toInt()
    private val muted = 0xFFA9B4B4.toInt()

    /**
     * channelGrid holds status notes, the channel strip or the search status; guide holds
     * everything drawn below it.
     */
    private val channelGrid = column()
    private val guide = column()
    /**
     * Channels after the store.visible pass, in provider order; every search and redraw iterates
     * this list.
     */
    private var channels = listOf<Title>()
    private var selected: Title? = null
    /**
     * Cached programmes of the selected channel, so day and toggle redraws need no new request.
     */
    private var programmes = listOf<Title>()
    /**
     * Day shown in the day guide. select resets it, then sets it from the saved day, the first
     * programme's day or today.
     */
    private var selectedDay = LocalDate.now()
    /**
     * Channel cards by id, so select can repaint the active stroke without redrawing the strip.
     */
    private val channelCards = mutableMapOf<String, LinearLayout>()
    /**
     * guideOpen and allOpen are the two expand toggles; select sets both back to false.
     */
    private var guideOpen = false
    private var allOpen = false
    /**
     * Image loader shared by cards; while it is null, showCard and setArtwork load no images.
     */
    private var artwork: Art? = null
    /**
     * Abbreviated French weekday, day and month for day labels; `clock` gives a 24-hour time.
     */
    private val formatter = DateTimeFormatter.ofPattern("EEE d MMM", Locale.FRENCH)
    private val clock = DateTimeFormatter.ofPattern("HH:mm", Locale.FRENCH)

    /**
     * Truncates rather than rounds: at density 1.5, dp(9) is 13.5, stored as 13.
     */
    private fun dp(v: Int) = (v * activity.resources.displayMetrics.density).toInt()
    /**
     * Clipping is off for children and padding, so children may draw outside the column's bounds.
     */
    private fun column() = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
    }
    private fun label(
        value: String,
        size: Float = 14f,
        color: Int = Color.WHITE,
        serif: Boolean = false,
    ) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        // Font padding is off, so callers' padding is the only vertical space around the text.
        includeFontPadding = false
        if (serif) typeface = Typeface.create("serif", Typeface.NORMAL)
    }

    /**
     * Fill priority is focused, then active, then idle, so a focused active card shows the focus
     * fill; the stroke is peach whenever active, focused or not. The 9 radius matches the
     * drawable's corner radius.
     */
    private fun surface(view: View, active: Boolean, focused: Boolean) = TvFocus.surface(
        view,
        GradientDrawable().apply {
            cornerRadius = dp(9).toFloat()
            setColor(
                when {
                    focused -> 0xFF263032.toInt()
                    active -> 0xFF302922.toInt()
                    else -> 0xB3192327.toInt()
                },
            )
            setStroke(dp(1), if (active) peach else 0x30FFFFFF.toInt())
        },
        focused,
        radius = 9f,
    )

    /**
     * `active` is a lambda and is read again on each repaint, so a change such as a new
     * selectedDay shows at the next focus change. A new id is generated for each focusable view.
     */
    private fun focus(v: View, active: () -> Boolean = { false }) {
        v.id = View.generateViewId()
        v.isFocusable = true
        v.isFocusableInTouchMode = true
        v.background = surface(v, active(), false)
        // Only focus changes repaint here; select repaints channel cards itself because selection
        // alone fires no focus event.
        v.setOnFocusChangeListener { _, focused -> v.background = surface(v, active(), focused) }
    }

    /**
     * A centred, padded, focusable label that runs `action` on click.
     */
    private fun button(
        value: String,
        active: () -> Boolean = { false },
        action: () -> Unit,
    ) = label(value).apply {
        gravity = Gravity.CENTER
        setPadding(dp(16), dp(12), dp(16), dp(12))
        focus(this, active)
        setOnClickListener { action() }
    }

    private fun note(value: String) =
        label(value, 13f, muted).apply { setPadding(0, dp(12), 0, dp(14)) }

    /**
     * Channel lists, from the catalogue or the provider, both pass through store.visible here.
     */
    private fun matchingChannels(values: List<Title>) = store.visible(values)

    /** Start the first request; every result is posted back before touching Views. */
    fun load() {
        // The heading, subtitle and both containers are added once; later redraws only clear
        // channelGrid and guide.
        body.addView(label("VOTRE TÉLÉVISION, À VOTRE RYTHME", 10f, peach).apply {
            letterSpacing = 0.16f; setPadding(0, dp(18), 0, dp(10))
        })
        body.addView(label("Replay", 30f, serif = true))
        body.addView(note("Retrouvez les programmes diffusés sur vos chaînes."))
        body.addView(channelGrid)
        body.addView(guide)
        channelGrid.addView(note("Recherche des chaînes disponibles…"))
        // With no provider, the pending note is replaced by a setup message and nothing is
        // scheduled.
        val provider = store.provider() ?: run {
            channelGrid.removeAllViews()
            channelGrid.addView(note("Connectez une source dans les réglages pour accéder au replay."))
            return
        }
        // Given catalogue titles, channels are built at once on the calling thread, with no
        // request for the channel list.
        catalogueTitles?.let { catalogueTitles ->
            channels = matchingChannels(repo.replayChannelsFrom(catalogueTitles))
            channelGrid.removeAllViews()
            if (searchQuery.isNotBlank()) searchProgrammes() else {
                drawChannels()
                // Restores the saved replay channel when it is still listed, else the first
                // channel; with no channels nothing is selected.
                channels.find { it.id == store.replayChannel() }?.let { select(it, restore = true) }
                    ?: channels.firstOrNull()?.let { select(it, restore = true) }
            }
            return
        }
        // Otherwise the channel list is fetched on the work pool and handled on the main thread.
        work.execute {
            val result = runCatching { repo.replayChannels(provider) }
            main.post {
                // Any panel closed while the request ran ignores the reply.
                if (closed) return@post
                channelGrid.removeAllViews()
                result.onSuccess {
                    channels = matchingChannels(it)
                    if (searchQuery.isBlank()) {
                        drawChannels()
                        channels.find { it.id == store.replayChannel() }?.let { select(it, restore = true) }
                            ?: channels.firstOrNull()?.let { select(it, restore = true) }
                    } else searchProgrammes()
                }
                // A failure leaves an error note and a retry button; the retry clears the grid and
                // calls loadChannels.
                result.onFailure {
                    channelGrid.addView(note("Les chaînes de replay sont indisponibles. Vérifiez la connexion."))
                    channelGrid.addView(button("Réessayer") { channelGrid.removeAllViews(); loadChannels() })
                }
            }
        }
    }

    /**
     * Same remote path as load, without the headings, with a shorter error note. Its retry button
     * calls it again.
     */
    private fun loadChannels() {
        channelGrid.addView(note("Recherche des chaînes…"))
        val provider = store.provider() ?: return
        work.execute {
            val result = runCatching { repo.replayChannels(provider) }
            main.post {
                if (closed) return@post
                channelGrid.removeAllViews()
                result.onSuccess {
                    channels = matchingChannels(it)
                    if (searchQuery.isBlank()) {
                        drawChannels()
                        channels.find { it.id == store.replayChannel() }?.let { select(it, restore = true) }
                            ?: channels.firstOrNull()?.let { select(it, restore = true) }
                    } else searchProgrammes()
                }
                result.onFailure {
                    channelGrid.addView(note("Source indisponible."))
                    channelGrid.addView(button("Réessayer") { channelGrid.removeAllViews(); loadChannels() })
                }
            }
        }
    }

    /** Search replay programmes on every channel in parallel. */
    private fun searchProgrammes() {
        // Both containers are cleared, so a new search, such as the one after a parental block,
        // starts from an empty screen.
        channelGrid.removeAllViews()
        guide.removeAllViews()
        // Cards load their images through artwork, so a loader is created here when no channel
        // strip made one.
        if (artwork == null) artwork = Art()
        val provider = store.provider() ?: return
        val status = note("Recherche des émissions · 0/${channels.size} chaînes consultées")
        status.tag = "replay-search-status"
        channelGrid.addView(status)
        // found, finished and failed are only changed inside main.post callbacks, so the four
        // worker threads never touch them.
        val found = mutableListOf<Title>()
        var finished = 0
        var failed = 0
        // With no channels there is nothing to wait for; the status becomes the final message and
        // no task starts.
        if (channels.isEmpty()) {
            status.text = "Aucune chaîne proposant du replay pour ce profil."
            return
        }
        channels.forEach { channel ->
            searchWork.execute {
                val result = runCatching {
                    // Title search keeps only names ReplayCollection.matches accepts; smart search
                    // keeps all, leaving the choice to the ranking step.
                    repo.replays(provider, channel).filter {
                        smartSearch || ReplayCollection.matches(it.name, searchQuery)
                    }
                }
                main.post {
                    if (closed) return@post
                    // Each reply's matches go through store.visible before joining found; a failed
                    // channel is counted, not retried.
                    result.onSuccess { found += store.visible(it) }
                    if (result.isFailure) failed++
                    finished++
                    val groups = ReplayCollection.groups(if (smartSearch) emptyList() else found)
                    // With 10 channels and 3 replies the status reads 3/10; after the tenth it
                    // shows the group count, or one of two empty messages chosen by whether any
                    // guide failed.
                    status.text = if (finished < channels.size)
                        "Recherche des émissions · $finished/${channels.size} chaînes consultées"
                    else if (groups.isEmpty()) {
                        if (failed > 0)
                            "Aucun résultat dans les guides reçus. Certains guides sont indisponibles ; réessayez."
                        else
                            "Aucun replay disponible pour cette émission dans la période proposée par votre fournisseur."
                    } else
                        "${groups.size} émissions · choisissez une diffusion" +
                            if (failed > 0) " · Certains guides sont indisponibles." else ""
                    // In smart mode, once every channel has answered, the ranking runs on the work
                    // pool.
                    if (smartSearch && finished == channels.size) {
                        status.text = "Analyse de votre envie et des éditions disponibles…"
                        // A snapshot of found goes to the worker thread, so the list it reads is
                        // not shared with the main thread.
                        val candidates = found.toList()
                        work.execute {
                            val matched = runCatching { CinemaSearch.replay(store, searchQuery, candidates, channels) }
                            main.post {
                                if (closed) return@post
                                guide.removeAllViews()
                                matched.onSuccess { ranked ->
                                    val lineup = ReplayCollection.groups(ranked)
                                    status.text = if (lineup.isEmpty())
                                        "Aucun replay correspondant à votre envie. Essayez une autre formulation ou la recherche par titre."
                                    else "${lineup.size} émissions · sélection non exhaustive" +
                                        if (failed > 0) " · Certains guides sont indisponibles." else ""
                                    // Four ranked shows per row; a show whose latest edition
                                    // matches no channel by sourceId is skipped.
                                    lineup.chunked(4).forEach { rowItems ->
                                        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
                                        guide.addView(row)
                                        rowItems.forEach { show ->
                                            val showChannel = channels.find {
                                                it.sourceId == show.latest.sourceId
                                            } ?: return@forEach
                                            row.addView(
                                                showCard(show, showChannel),
                                                LinearLayout.LayoutParams(0, dp(200), 1f),
                                            )
                                        }
                                        // Empty weighted spacers fill a short last row, so a row
                                        // of two shows gets two spacers and each card keeps a
                                        // quarter width.
                                        repeat(4 - rowItems.size) {
                                            row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                                        }
                                    }
                                    // The summary TextView is found by tag from the activity's
                                    // content root and is updated only if present.
                                    activity.findViewById<View>(android.R.id.content)
                                        .findViewWithTag<TextView>("replay-search-summary")?.text =
                                        "${lineup.size} émissions disponibles · selon vos envies"
                                }
                                // A failed ranking shows its exception message, or a default, plus
                                // the title-search hint.
                                matched.onFailure {
                                    status.text = (it.message ?: "Recherche indisponible.") +
                                        " La recherche par titre reste disponible."
                                }
                            }
                        }
                    }
                    // Plural endings follow the count: 1 gives "1 émission disponible", 3 gives "3
                    // émissions disponibles".
                    if (!smartSearch && finished == channels.size)
                        activity.findViewById<View>(android.R.id.content)
                            .findViewWithTag<TextView>("replay-search-summary")?.text =
                            if (groups.isEmpty()) "Aucun replay trouvé"
                            else "${groups.size} émission${if (groups.size > 1) "s" else ""} disponible${if (groups.size > 1) "s" else ""}"
                    // Nothing is redrawn in smart mode or when this reply failed or was empty,
                    // since no new show can appear from it.
                    if (smartSearch || result.getOrNull().isNullOrEmpty()) return@post
                    // The focused view's tag is kept before clearing. After the rebuild, a card
                    // with the same folded-name tag takes focus back; only tags starting
                    // "replay-show:" are restored.
                    val tag = activity.currentFocus?.tag as? String
                    guide.removeAllViews()
                    groups.chunked(4).forEach { rowItems ->
                        val row = LinearLayout(activity).apply {
                            orientation = LinearLayout.HORIZONTAL
                            clipChildren = false; clipToPadding = false
                        }
                        guide.addView(row)
                        rowItems.forEach { show ->
                            val showChannel = channels.find { it.sourceId == show.latest.sourceId } ?: return@forEach
                            row.addView(
                                showCard(show, showChannel),
                                LinearLayout.LayoutParams(0, dp(200), 1f).apply {
                                    // Margins differ from the smart-search grid, which adds cards
                                    // without them.
                                    setMargins(dp(4), dp(8), dp(4), dp(8))
                                },
                            )
                        }
                        repeat(4 - rowItems.size) {
                            row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                        }
                    }
                    (tag?.takeIf { it.startsWith("replay-show:") })?.let {
                        guide.findViewWithTag<View>(it)?.requestFocus()
                    }
                }
            }
        }
    }

    private fun drawChannels() {
        channelGrid.addView(label("Parcourir par chaîne", 22f, serif = true).apply {
            setPadding(0, dp(10), 0, dp(4))
        })
        channelGrid.addView(
            note(
                "${channels.size} chaînes · Jusqu’à 7 jours selon votre source",
            ),
        )
        // With no channels a message replaces the strip, worded by whether a search query is set.
        if (channels.isEmpty()) {
            channelGrid.addView(note(
                if (searchQuery.isNotBlank()) "Aucune chaîne de replay ne correspond à cette recherche."
                else "Cette source ne propose aucune chaîne avec replay.",
            ))
            return
        }
        // A saved channel that is no longer listed gets a note, while load falls back to the first
        // channel.
        if (store.replayChannel().isNotBlank() && channels.none { it.id == store.replayChannel() })
            channelGrid.addView(note("La chaîne sélectionnée n’a pas d’archives. Choisissez une chaîne ci-dessous."))
        // Six cards across the screen width, less the side margins.
        val targetWidth = ((activity.resources.displayMetrics.widthPixels /
            activity.resources.displayMetrics.density - 72) / 6).toInt()
        // Each draw makes a new loader and points artwork at it, so later cards use this one.
        val art = Art().also { artwork = it }
        val row = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        channelGrid.addView(row)
        row.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false; clipToPadding = false
        }.also { filmstrip ->
            channels.forEach { channel ->
                filmstrip.addView(column().apply {
                    // Tagged by sourceId, the same key search results use to find a show's
                    // channel.
                    tag = "replay-channel:${channel.sourceId}"; setPadding(dp(12), dp(10), dp(12), dp(10))
                    // Active while this channel is the selected one.
                    focus(this) { selected?.id == channel.id }
                    setOnClickListener { select(channel) }
                    // Channel logo, fit inside a 32 dp strip at the top of the card.
                    addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
                        .also { art.load(it, channel.poster) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(32)))
                    addView(label(channel.name, 12f).apply {
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(8), 0, dp(5))
                    })
                    addView(label("${channel.archiveDays} jours", 10f, muted))
                }.also {
                    channelCards[channel.id] = it
                }, LinearLayout.LayoutParams(dp(targetWidth - 10), dp(91)).apply {
                    rightMargin = dp(10); bottomMargin = dp(10)
                })
            }
        })
    }

    /** Load the selected channel's archives and collapse repeated broadcasts. */
    private fun select(channel: Title, restore: Boolean = false) {
        // A saved day is read only when restoring; a missing or unparsable value gives null.
        val restoredDay = if (restore) runCatching { LocalDate.parse(store.replayDay()) }.getOrNull() else null
        // State from the previous channel is dropped before the request, so redraws never mix
        // channels.
        selected = channel; selectedDay = LocalDate.now(); programmes = emptyList()
        guideOpen = false; allOpen = false; artTargets.clear()
        // A restored channel that is already saved is not written again.
        if (!restore || store.replayChannel() != channel.id) store.selectReplayChannel(channel.id)
        // Repaints every channel card so only the new one has the peach stroke, keeping each
        // card's focus look.
        channelCards.forEach { (id, view) ->
            view.background = surface(view, id == channel.id, view.hasFocus())
        }
        guide.removeAllViews()
        guide.addView(note("Chargement des programmes de ${channel.name}…"))
        // If channel A and then B are selected quickly, A's reply carries 1 while revision is 2
        // and is dropped.
        val request = ++revision
        val provider = store.provider() ?: return
        work.execute {
            val result = runCatching { repo.replays(provider, channel) }
            main.post {
                if (closed || revision != request) return@post
                result.onSuccess {
                    programmes = store.visible(it)
                    // The restored day is kept only if some programme falls on it; otherwise the
                    // first programme's day, else today.
                    val preservedDay = restoredDay?.takeIf { day -> it.any { programme -> ReplaySchedule.day(programme) == day } }
                    selectedDay = preservedDay ?: it.firstOrNull()?.let(ReplaySchedule::day) ?: LocalDate.now()
                    // The chosen day is saved, so a later restore can reopen it.
                    store.selectReplayDay(selectedDay.toString())
                    drawCollections()
                }
                result.onFailure {
                    guide.removeAllViews()
                    guide.addView(note("Le guide de cette chaîne est indisponible."))
                    // The retry reloads without restore, so the channel is saved again and the day
                    // starts fresh.
                    guide.addView(button("Réessayer") { select(channel) })
                }
            }
        }
    }

    private fun heading(value: String) =
        label(value, 22f, serif = true).apply { setPadding(0, dp(20), 0, dp(12)) }

    /**
     * All views are replaced, so focusTag names the view to focus afterwards, such as the toggle
     * just pressed.
     */
    private fun drawCollections(focusTag: String? = null) {
        // With no channel selected, the guide is left empty.
        guide.removeAllViews(); artTargets.clear(); val channel = selected ?: return
        val shows = ReplayCollection.groups(programmes)
        guide.addView(heading(channel.name))
        if (shows.isEmpty()) {
            guide.addView(note("Aucune émission terminée disponible pour le moment.")); return
        }
        guide.addView(note("${shows.size} émissions · ${programmes.size} diffusions disponibles"))
        showRow("Notre sélection", ReplayCollection.selection(shows))
        // Up to eight shows per theme, matched by exact theme string; showRow skips empty themes.
        listOf("Séries", "Films", "Divertissement", "Documentaires", "Jeunesse", "Information").forEach { theme ->
            showRow(theme, shows.filter { it.theme == theme }.take(8))
        }
        val label = if (allOpen) "Masquer les émissions"
            else "Toutes les émissions (${shows.size})"
        // The toggle flips allOpen and redraws with focus back on itself.
        val toggle = button(label) { allOpen = !allOpen; drawCollections("replay-all") }
        toggle.tag = "replay-all"
        guide.addView(toggle, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(16) })
        // Sorted by folded name, four per row, with spacers on a short last row.
        if (allOpen) shows.sortedBy { fold(it.name) }.chunked(4).forEach { row ->
            val line = LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                clipChildren = false; clipToPadding = false
            }
            guide.addView(line)
            row.forEach { line.addView(showCard(it), LinearLayout.LayoutParams(0, dp(190), 1f).apply {
                setMargins(dp(4), dp(8), dp(4), dp(8))
            }) }
            repeat(4 - row.size) { line.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f)) }
        }
        // The same pattern opens or closes the day guide at the end of the page.
        val guideButton = button(if (guideOpen) "Masquer le guide par jour" else "Tous les programmes par jour") {
            guideOpen = !guideOpen; drawCollections("replay-guide")
        }
        guideButton.tag = "replay-guide"; guide.addView(guideButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        if (guideOpen) drawGuide()
        focusTag?.let { guide.findViewWithTag<View>(it)?.requestFocus() }
    }

    /**
     * Fixed 238 by 192 dp cards in a horizontal scroller, with no heading for an empty list.
     */
    private fun showRow(name: String, shows: List<ReplayCollection.Show>) {
        if (shows.isEmpty()) return
        guide.addView(heading(name))
        val row = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false; clipChildren = false; clipToPadding = false
            setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        guide.addView(row)
        val line = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false; clipToPadding = false
        }
        row.addView(line)
        shows.forEach { line.addView(showCard(it), LinearLayout.LayoutParams(dp(238), dp(192)).apply {
            rightMargin = dp(12); bottomMargin = dp(6)
        }) }
    }

    /**
     * The channel defaults to the selected one; search passes each show's own channel. The tag
     * uses the folded name, which search focus restore relies on.
     */
    private fun showCard(show: ReplayCollection.Show, channel: Title = selected!!): View = column().apply {
        tag = "replay-show:${fold(show.name)}"; setPadding(dp(6), dp(6), dp(6), dp(8)); focus(this)
        contentDescription = "${show.name}, ${channel.name}, ${show.editions.size} diffusions disponibles"
        setOnClickListener { editions(show, channel) }
    }.also { frame ->
        val cover = FrameLayout(activity).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF283C40.toInt(), 0xFF151A1B.toInt()))
            clipChildren = true
        }
        frame.addView(cover, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(118)))
        val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setPadding(dp(40), dp(20), dp(40), dp(20)) }
        cover.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        artwork?.load(image, channel.poster)
        // Prefer the provider's own artwork, then a cover looked up by show name.
        val artworkEdition = show.editions.firstOrNull {
            // A poster equal to the channel logo does not count as show artwork.
            it.backdrop.isNotBlank() || (it.poster.isNotBlank() && it.poster != channel.poster)
        }
        // The backdrop is preferred over the poster.
        val providerImage = artworkEdition?.let { it.backdrop.ifBlank { it.poster } }
        if (providerImage != null) setArtwork(image, providerImage)
        else {
            // Otherwise the image is registered under the folded name; a cached value is used at
            // once, and a cached null leaves the logo.
            val key = fold(show.name)
            artTargets.getOrPut(key) { mutableListOf() }.add(image)
            if (artCache.containsKey(key)) artCache[key]?.let { setArtwork(image, it) }
            else if (store.tmdbToken().isNotBlank() && artPending.add(key)) {
                val token = store.tmdbToken()
                imageWork.execute {
                    // A failure caches null, so the name is not looked up again by this panel.
                    val value = runCatching { repo.replayArtwork(show.name, token) }.getOrNull()
                    main.post {
                        if (closed) return@post
                        artCache[key] = value; artPending.remove(key)
                        value?.let { image -> artTargets[key]?.forEach { setArtwork(it, image) } }
                    }
                }
            }
        }
        // A dark gradient over the cover keeps the count label readable.
        cover.addView(View(activity).apply {
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x00000000, 0xB3000000.toInt()))
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // 1 edition gives "1 replay", 4 give "4 replays".
        cover.addView(label("${show.editions.size} replay" + if (show.editions.size > 1) "s" else "", 10f, peach)
            .apply { setPadding(dp(10), 0, dp(10), dp(8)) },
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.LEFT))
        frame.addView(label(show.name, 14f).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(dp(6), dp(8), dp(6), dp(4))
        })
        // Search cards come from many channels, so they show the channel name instead of the
        // theme.
        frame.addView(label(if (searchQuery.isNotBlank()) channel.name else show.theme, 10f, muted).apply {
            setPadding(dp(6), 0, 0, 0)
        })
    }

    /**
     * Show artwork fills the cover: the logo padding is removed and the image is cropped.
     */
    private fun setArtwork(image: ImageView, url: String) {
        image.setPadding(0, 0, 0, 0)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        artwork?.load(image, url)
    }

    private fun editions(show: ReplayCollection.Show, channel: Title) {
        val content = column().apply {
            setPadding(dp(24), dp(20), dp(24), dp(20))
            setBackgroundColor(0xFF0C1011.toInt())
            addView(label("REPLAY · ${channel.name}", 11f, peach))
            addView(label(show.name, 26f, serif = true).apply { setPadding(0, dp(10), 0, dp(6)) })
            addView(note("Choisissez une diffusion · ${show.editions.size} disponibles"))
        }
        // Keep the scrolled list clipped to its own bounds.
        val scroll = ScrollView(activity).apply {
            clipChildren = true; clipToPadding = true; setPadding(dp(4), dp(4), dp(4), dp(4))
            // Clip bounds are reset to the view's size on every layout.
            addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> view.clipBounds = Rect(0, 0, view.width, view.height) }
        }
        content.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(245)))
        val list = column()
        scroll.addView(list)
        // Editions added so far; the next page starts here.
        var shown = 0
        // Editions are added thirty at a time.
        fun appendEditions() {
            // With 75 editions, pages add 30, 30 and 15; the more button follows only the first
            // two pages.
            val page = show.editions.drop(shown).take(30).also { shown += it.size }
            page.forEach { item ->
                val time = Instant.ofEpochSecond(item.added).atZone(ZoneId.systemDefault()).format(clock)
                val text = "${ReplaySchedule.day(item).format(formatter)} · $time · ${item.replayMinutes} min"
                // Choosing an edition closes this dialog before opening its details.
                list.addView(button(text) { dialog?.dismiss(); detail(item) }.apply { tag = "replay-edition:${item.id}" },
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(7) })
            }
            if (shown < show.editions.size) list.addView(button("Voir les diffusions suivantes") {
                val first = shown
                // The more button is the last child and is removed first, so `first`, the count
                // before the new page, is the index of the first new edition, which takes focus.
                list.removeViewAt(list.childCount - 1); appendEditions(); list.getChildAt(first).requestFocus()
            })
        }
        appendEditions()
        content.addView(button("Fermer") { dialog?.dismiss() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12) })
        // Any open dialog is closed before this one is tracked.
        dialog?.dismiss()
        dialog = AlertDialog.Builder(activity).setView(content).create().also {
            // Width is fixed at 650 dp after show, and focus goes to the first edition.
            it.show(); it.window?.setLayout(dp(650), ViewGroup.LayoutParams.WRAP_CONTENT)
            list.getChildAt(0)?.requestFocus()
        }
    }

    private fun drawGuide(restoreDayFocus: Boolean = false) {
        selected ?: return
        guide.addView(label("Tous les programmes par jour", 22f, serif = true).apply {
            setPadding(0, dp(16), 0, dp(12))
        })
        // Distinct days, most recent first.
        val days = programmes.map(ReplaySchedule::day).distinct().sortedDescending()
        if (days.isEmpty()) { guide.addView(note("Aucune émission terminée disponible pour le moment.")); return }
        var selectedDayButton: View? = null
        val daySelector = HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false; clipToPadding = false; setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        guide.addView(daySelector); daySelector.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
        }.also { row ->
            days.forEach { day ->
                val label = when (day) {
                    LocalDate.now() -> "Aujourd’hui"
                    LocalDate.now().minusDays(1) -> "Hier"
                    else -> day.format(formatter)
                }
                val dayButton = button(label, { selectedDay == day }) {
                    // Picking a day saves it and redraws everything, with focus on that day's
                    // button.
                    selectedDay = day; store.selectReplayDay(day.toString()); drawCollections("replay-day:$day")
                }.apply { tag = "replay-day:$day" }
                row.addView(dayButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(42)).apply {
                    rightMargin = dp(8); bottomMargin = dp(10)
                })
                // Keeps the selected day's button, for the focus request at the end.
                if (day == selectedDay) selectedDayButton = dayButton
            }
        })
        // The selected day's programmes, in ascending order of `added`.
        val dayProgrammes = programmes.filter { ReplaySchedule.day(it) == selectedDay }.sortedBy { it.added }
        guide.addView(note("${dayProgrammes.size} émissions · ${selectedDay.format(formatter)}"))
        dayProgrammes.forEach { programme ->
            val time = Instant.ofEpochSecond(programme.added).atZone(ZoneId.systemDefault()).format(clock)
            val card = column().apply {
                tag = "replay-programme:${programme.id}"
                setPadding(dp(18), dp(12), dp(18), dp(12)); focus(this); setOnClickListener { detail(programme) }
            }
            guide.addView(card, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(9) })
            card.addView(label("$time  ·  ${programme.replayMinutes} min", 11f, peach))
            card.addView(label(programme.name, 18f, serif = true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dp(5), 0, dp(5)) })
            // A blank plot adds no line.
            if (programme.plot.isNotBlank()) card.addView(label(programme.plot, 12f, muted).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        }
        if (restoreDayFocus) selectedDayButton?.requestFocus()
    }

    private fun detail(t: Title) {
        val content = column().apply { setPadding(dp(24), dp(20), dp(24), dp(20)); setBackgroundColor(0xFF0C1011.toInt()) }
        content.addView(label("REPLAY · ${t.category}", 11f, peach))
        content.addView(label(t.name, 27f, serif = true).apply { setPadding(0, dp(10), 0, dp(12)) })
        content.addView(note("${ReplaySchedule.day(t).format(formatter)} · ${t.replayMinutes} min"))
        content.addView(label(t.plot.ifBlank { "Résumé non communiqué." }, 14f, muted).apply { maxLines = 7; ellipsize = TextUtils.TruncateAt.END })
        // Parental gate only when the family controls are switched on.
        if (store.parentalEnabled()) content.addView(button("Contrôle parental") {
            // Once a title is blocked, the cached programmes are passed through the visibility
            // filter again and the guide is redrawn without it; search results are searched again.
            Parental.block(activity, store, t) { dialog?.dismiss(); if (searchQuery.isNotBlank()) searchProgrammes() else { programmes = store.visible(programmes); drawCollections() } }
        })
        // The first progress entry for this title sets the button label and the start position;
        // without one, playback starts at 0.
        val resume = store.progress().firstOrNull { it.titleId == t.id }
        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(18), 0, 0) }
        content.addView(buttons)
        val watch = button(if (resume != null) "▶ Reprendre" else "▶ Regarder") {
            // Availability is checked at click time, so a dialog left open past expiry shows a
            // toast, not playback.
            if (!ReplaySchedule.available(t)) {
                Toast.makeText(activity, "Ce replay a expiré.", Toast.LENGTH_LONG).show()
                return@button
            }
            // The title is remembered and the dialog closed before play gets the start position.
            store.rememberReplay(t); dialog?.dismiss(); play(t, resume?.position ?: 0L)
        }
        buttons.addView(watch); buttons.addView(button("Fermer") { dialog?.dismiss() })
        // Replaces the tracked dialog and focuses the watch button.
        dialog = AlertDialog.Builder(activity).setView(content).create().also {
            it.show(); it.window?.setLayout(dp(650), ViewGroup.LayoutParams.WRAP_CONTENT); watch.requestFocus()
        }
    }

    fun close() {
        // closed is set first, so callbacks already queued do nothing, and revision++ drops any
        // pending channel reply. shutdownNow then interrupts running tasks and drops queued ones
        // on all three pools.
        closed = true; revision++; dialog?.dismiss(); artwork?.close(); work.shutdownNow(); imageWork.shutdownNow()
        searchWork.shutdownNow()
    }
}
