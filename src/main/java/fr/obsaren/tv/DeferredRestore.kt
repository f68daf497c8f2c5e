package fr.obsaren.tv

import android.view.View
import android.widget.ScrollView
import kotlin.jvm.internal.Ref

/**
 * Binds the restore arguments so MainActivity.runDeferredRestore runs only when this value is
 * invoked.
 */
class DeferredRestore(
    private val activity: MainActivity,
    private val target: Ref.ObjectRef<View?>,
    private val restoring: Boolean,
    private val sections: List<View?>,
    private val scroll: Ref.ObjectRef<ScrollView>,
    private val cards: List<View>,
    private val section: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return MainActivity.runDeferredRestore(activity, target, restoring, sections, scroll, cards, section)
    }

}
