package fr.obsaren.tv

import kotlin.jvm.internal.Ref

/**
 * Binds the restore arguments so MainActivity.runDeferredRestore runs only when this value is
 * invoked.
 */
class ExternalLambda192(
    private val activity: MainActivity,
    private val first: Ref.ObjectRef<*>,
    private val flag: Boolean,
    private val items: List<*>,
    private val second: Ref.ObjectRef<*>,
    private val otherItems: List<*>,
    private val index: Int
) : () -> Any? {

    override fun invoke(): Any? {
        return MainActivity.runDeferredRestore(activity, first, flag, items, second, otherItems, index)
    }

}
