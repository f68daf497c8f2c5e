/*
 * Defers loading a navigation route until the placeholder has drawn once. On that draw it posts to
 * the main thread and drops itself. It then publishes a cached page, or builds one on
 * navigationWorker from the visible catalogue titles, a heading and, for films, series, kids and
 * pour-vous, a browse plan. Each main-thread step first checks isCurrentNavigationRoute with the
 * ticket, so a newer selection wins. A failed build replaces the body with a message and a retry
 * button.
 */
package fr.obsaren.tv

import android.view.ViewTreeObserver
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

class SelectNavigationRouteDrawListener(
    private val drawn: Ref.BooleanRef,
    private val activity: MainActivity,
    private val observer: ViewTreeObserver,
    private val cached: MainActivity.NavigationPage?,
    private val ticket: Int,
    private val data: Catalogue,
    private val id: String,
    private val placeholder: ScrollView,
    private val selectedCategory: String,
    private val sort: String
) : ViewTreeObserver.OnDrawListener {

    override fun onDraw() {
        // onDraw can fire several times before the posted removal runs. The drawn flag limits the
        // work to one run.
        if (drawn.element) {
            return
        }
        drawn.element = true
        activity.main.post {
            // Removing a listener from an observer that is no longer alive would throw, so
            // liveness is checked first.
            if (observer.isAlive) {
                observer.removeOnDrawListener(this)
            }
            if (!MainActivity.isCurrentNavigationRoute(activity, ticket, data, id)) {
                return@post
            }
            if (cached != null) {
                MainActivity.publishNavigationRoute(activity, id, ticket, data, placeholder, cached)
                return@post
            }
            activity.navigationFuture = activity.navigationWorker.submit(Runnable {
                val result = runCatching {
                    val titles = Selection.browse(
                        activity.store.visible(data.titles, id == "pour-vous"),
                        id,
                        selectedCategory,
                        activity.store.ids("favorites"),
                        "",
                        activity.store.recommendationType(),
                        activity.store.favoriteAddedAt()
                    )
                    // Category "tnt" gets a fixed label and any other non-blank category is used
                    // as is. A blank category falls back to a label chosen by id.
                    val heading = if (!selectedCategory.isBlank()) {
                        if (selectedCategory == "tnt") {
                            "TNT française"
                        } else selectedCategory
                    } else if (id == "series") {
                        "Toutes les séries"
                    } else if (id == "kids") {
                        "Le coin Kids"
                    } else {
                        "Tous les films"
                    }
                    var plan: BrowsePlan? = null
                    if (setOf("films", "series", "kids", "pour-vous").contains(id) && titles.isNotEmpty()) {
                        plan = activity.prepareBrowsePlan(titles, id, selectedCategory, heading, sort)
                    }
                    MainActivity.NavigationPage(titles, plan)
                }
                // An interrupted worker posts nothing.
                if (!Thread.currentThread().isInterrupted) {
                    activity.main.post {
                        if (!MainActivity.isCurrentNavigationRoute(activity, ticket, data, id)) {
                            return@post
                        }
                        if (result.exceptionOrNull() == null) {
                            MainActivity.publishNavigationRoute(activity, id, ticket, data, placeholder, result.getOrThrow())
                            return@post
                        }
                        // On failure, loading state is cleared and the tab transition is finished.
                        // The body then shows the error and a button that retries this id with
                        // true.
                        activity.navigationLoading = false
                        activity.navigationFuture = null
                        activity.tabTransition.finish()
                        activity.body.removeAllViews()
                        activity.body.setPadding(activity.dp(36), activity.dp(24), activity.dp(36), activity.dp(24))
                        activity.body.addView(activity.text("La rubrique n’a pas pu être chargée.", 18.0f, activity.muted))
                        activity.body.addView(activity.button("Réessayer") {
                            activity.selectNavigationRoute(id, true)
                        })
                    }
                }
            })
        }
    }

}
