/*
 * Sets firstPortrait from the injected draw, random by default, only when entering films, series
 * or kids from a different route; re-entering the same route keeps the earlier value.
 */
package fr.obsaren.tv

import kotlin.random.Random

class CategoryLayouts(private val draw: () -> Boolean = { Random.nextBoolean() }) {
    var firstPortrait = false
        private set
    private var route: String? = null

    fun enter(route: String) {
        if (this.route == route) return
        this.route = route
        if (route in setOf("films", "series", "kids")) firstPortrait = draw()
    }
}
