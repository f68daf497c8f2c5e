/*
 * Draws a loading skeleton of rounded grey blocks on a dark background. The layout is laid out in
 * a 960 by 474 design space that is scaled to the view's size. live chooses the upper layout, and
 * both layouts share a bottom row of five cards.
 */
package fr.obsaren.tv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

/** Skeleton drawn in place of a tab while its content loads. */
class TabPlaceholder(context: Context, private val live: Boolean) : View(context) {
  /**
   * One Paint is shared, and block sets its colour before each rectangle.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  init {
    tag = "tab-placeholder"
    contentDescription = "Chargement de la rubrique"
    // Keeps D-pad focus from landing on the placeholder.
    isFocusable = false
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    canvas.drawColor(0xff0c1011.toInt())
    // The axes scale separately, so a 1920 by 948 view gives 2 on both while other aspect ratios
    // stretch the layout.
    val scaleX = width / 960f
    val scaleY = height / 474f
    // save and restore undo the scale after drawing.
    canvas.save()
    canvas.scale(scaleX, scaleY)
    if (live) {
      block(canvas, 36f, 22f, 210f, 14f)
      block(canvas, 36f, 58f, 320f, 180f)
      block(canvas, 380f, 72f, 230f, 24f)
      block(canvas, 380f, 114f, 370f, 10f)
      block(canvas, 380f, 138f, 310f, 10f)
      block(canvas, 380f, 177f, 108f, 32f)
    } else {
      block(canvas, 36f, 22f, 150f, 10f)
      block(canvas, 36f, 64f, 330f, 30f)
      block(canvas, 36f, 112f, 190f, 12f)
      repeat(3) { index -> block(canvas, 36f, 150f + index * 20, 380f - index * 36, 10f) }
      block(canvas, 36f, 218f, 88f, 32f)
      block(canvas, 138f, 218f, 68f, 32f)
      block(canvas, 476f, 8f, 460f, 259f, 0xff171e21.toInt())
    }
    repeat(5) { index ->
      val x = 36f + index * 190f
      block(canvas, x, 326f, 180f, 140f, 0xff171e21.toInt())
      // Thumbnail inset 5 units inside the card, with two text bars below it.
      block(canvas, x + 5f, 331f, 170f, 94f)
      block(canvas, x + 9f, 435f, 130f, 9f)
      block(canvas, x + 9f, 451f, 62f, 6f)
    }
    canvas.restore()
  }

  /**
   * The corner radius of 6 is in design units, so it scales along with the block.
   */
  private fun block(canvas: Canvas, x: Float, y: Float, w: Float, h: Float, color: Int = 0xff222a2d.toInt()) {
    paint.color = color
    canvas.drawRoundRect(x, y, x + w, y + h, 6f, 6f, paint)
  }
}
