/*
 * Maps a view tree onto a grid of focusable controls and moves focus across it when D-pad keys are
 * pressed. rows walks the tree and produces that grid. It turns tagged hero and progress
 * containers and untagged horizontal LinearLayouts into rows, and makes every other focusable,
 * clickable TextView or LinearLayout a one-item row. handle rebuilds the grid on each key event,
 * finds the row that holds the focused view, and requests focus on a neighbouring control.
 */
package fr.obsaren.tv

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

object RemoteNavigation {
    /**
     * Depth-first search for visible controls; a matching LinearLayout is returned whole, so its
     * children are never listed separately.
     */
    private fun controls(view: View): List<View> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view.isFocusable && view.isClickable && (view is TextView || view is LinearLayout)) return listOf(view)
        if (view is ViewGroup) return (0 until view.childCount).flatMap { controls(view.getChildAt(it)) }
        return emptyList()
    }

    fun rows(view: View): List<List<View>> {
        if (view.visibility != View.VISIBLE) return emptyList()
        // The hero row uses a fixed order (watch, favorite, prev, next) whatever the layout order
        // is; missing or hidden buttons are dropped, and an empty row is omitted.
        if (view.tag == "remote-hero") {
            val row = listOf(
                view.findViewWithTag<View>("hero-watch"),
                view.findViewWithTag<View>("hero-favorite"),
                view.findViewWithTag<View>("hero-prev"),
                view.findViewWithTag<View>("hero-next"),
            ).filterNotNull().filter { it.visibility == View.VISIBLE }
            return listOf(row).filter(List<View>::isNotEmpty)
        }
        if (view.tag == "remote-progress" && view is ViewGroup) {
            // Transposes the children: row k holds the k-th control of each child, so children
            // with 2 and 3 controls give rows of sizes 2, 2 and 1.
            val childControls = (0 until view.childCount).map { controls(view.getChildAt(it)) }
            val width = childControls.maxOfOrNull(List<View>::size) ?: 0
            return (0 until width).map { column -> childControls.mapNotNull { it.getOrNull(column) } }
                .filter(List<View>::isNotEmpty)
        }
        // Tagging a horizontal layout remote-stack opts it out, so its controls fall through to
        // the recursive case below.
        if (view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL && view.tag != "remote-stack") {
            return listOf(controls(view)).filter(List<View>::isNotEmpty)
        }
        if (view.isFocusable && view.isClickable && (view is TextView || view is LinearLayout)) return listOf(listOf(view))
        if (view is ViewGroup) return (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
        return emptyList()
    }

    fun handle(root: View, focused: View?, event: KeyEvent): Boolean {
        // Other keys return false so default handling still runs.
        if (event.keyCode !in listOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN))
            return false
        val rowList = rows(root)
        val row = rowList.indexOfFirst { focused.inList(it) }
        // A null or out-of-grid focus leaves the event unhandled.
        if (row < 0) return false
        // Matching key-up events are consumed without moving focus.
        if (event.action == KeyEvent.ACTION_DOWN) {
            val index = rowList[row].indexOf(focused)
            // In rows made wholly of title- or resume- tagged controls, left and right stop at the
            // row ends instead of crossing rows.
            val isTextGroup = rowList[row].all {
                it.tag is String && (
                    (it.tag as String).startsWith("title-") || (it.tag as String).startsWith("resume-")
                    )
            }
            // Up and down keep the column and clamp both row and column: pressing down from index
            // 4 into a 2-item row lands on index 1, and on the last row it stays in the same row.
            val target = when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT ->
                    when {
                        index > 0 -> rowList[row][index - 1]
                        isTextGroup -> rowList[row].first()
                        row > 0 -> rowList[row - 1].last()
                        else -> rowList[row].first()
                    }
                KeyEvent.KEYCODE_DPAD_RIGHT ->
                    when {
                        index < rowList[row].lastIndex -> rowList[row][index + 1]
                        isTextGroup -> rowList[row].last()
                        row < rowList.lastIndex -> rowList[row + 1].first()
                        else -> rowList[row].last()
                    }
                KeyEvent.KEYCODE_DPAD_DOWN ->
                    rowList[(row + 1).coerceIn(rowList.indices)].let { destination ->
                        val destinationTag = destination.firstOrNull()?.tag as? String
                        // A resume row is one whose first control is tagged resume- but not
                        // resume-remove-.
                        val destinationIsResumeRow = destinationTag != null &&
                            destinationTag.startsWith("resume-") && !destinationTag.startsWith("resume-remove-")
                        val focusedInResumeRow = rowList[row].any { it.tag is String && (it.tag as String).startsWith("resume-") }
                        // Moving down into a resume row from outside it lands on its first control
                        if (destinationIsResumeRow && !focusedInResumeRow) {
                            destination[0]
                        } else {
                            destination[index.coerceAtMost(destination.lastIndex)]
                        }
                    }
                else ->
                    rowList[(row - 1).coerceIn(rowList.indices)].let { destination ->
                        destination[index.coerceAtMost(destination.lastIndex)]
                    }
            }
            // The requestFocus result is ignored, so the event counts as handled either way.
            target.requestFocus()
        }
        return true
    }

    /**
     * A null receiver matches no row, because rows only hold non-null views.
     */
    private fun View?.inList(list: List<View>) = list.contains(this)
}
