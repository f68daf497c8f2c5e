/*
 * Launches MainActivity under Robolectric, prints every visible text and draws its decor view into
 * target/screen.png; NATIVE graphics mode makes that draw produce real pixels. The companion's
 * texts is how the other tests read the screen.
 */
package fr.obsaren.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** The program's start under Robolectric, its host here: `mvn test -Dtest=Start` (see README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @After
    fun close() = closeAll()

    @Test
    fun start() {
        val activity = launch(MainActivity::class.java).get()
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("--- MainActivity shows ---")
        println(texts(root).joinToString("\n"))
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        // Measuring and laying out at exactly the bitmap's size makes the drawing fill 1280×720.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 720)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("--- screenshot: target/screen.png ---")
    }

    companion object {
        /**
         * Depth first: an invisible view hides its whole subtree, a TextView (EditText included)
         * gives its text unless blank, other leaves give nothing.
         */
        fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
