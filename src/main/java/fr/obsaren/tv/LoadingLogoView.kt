/*
 * Draws a rounded tile bearing a glyph, animated in 3D. A ValueAnimator runs only while the view
 * is attached and its window is visible, and it cycles phase from 0 to 1 every three seconds,
 * redrawing on each tick. onDraw turns phase into a bob, a tilt and a moving sheen.
 */
package fr.obsaren.tv

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class LoadingLogoView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val camera = Camera().apply { setLocation(0f, 0f, -12f * density) }
    private val projection = Matrix()
    /**
     * The glyph is drawn in a 64-unit box and scaled in onDraw; where its two closed contours
     * overlap, even-odd fill leaves a hole.
     */
    private val letter = Path().apply {
        fillType = Path.FillType.EVEN_ODD
        moveTo(43f, 39f); cubicTo(38f, 48f, 22f, 52f, 21f, 40f); cubicTo(20f, 25f, 33f, 15f, 41f, 21f)
        cubicTo(50f, 29f, 35f, 36f, 26f, 34f); cubicTo(23f, 45f, 33f, 47f, 40f, 38f); close()
        moveTo(27f, 31f); cubicTo(39f, 31f, 44f, 23f, 38f, 22f); cubicTo(33f, 21f, 29f, 26f, 27f, 31f); close()
    }
    private var animator: ValueAnimator? = null
    private var phase = 0f

    init {
        contentDescription = "Logo Obsaren animé"
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        tag = "loading-logo"
    }

    override fun onAttachedToWindow() { super.onAttachedToWindow(); start() }
    override fun onDetachedFromWindow() { stop(); super.onDetachedFromWindow() }
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Any visibility other than VISIBLE, or a detached view, stops the animator.
        if (visibility == VISIBLE && isAttachedToWindow) start() else stop()
    }

    /**
     * The null check keeps repeated callbacks from stacking a second animator; when system
     * animations are disabled nothing runs, and phase keeps its last value.
     */
    private fun start() { if (animator == null && ValueAnimator.areAnimatorsEnabled()) {
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 3_000L; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
            addUpdateListener { phase = it.animatedValue as Float; invalidate() }; start()
        }
    } }
    private fun stop() { animator?.cancel(); animator?.removeAllUpdateListeners(); animator = null }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Phase 0..1 maps to a full turn, so every sine and cosine below completes one cycle per
        // loop.
        val turn = phase * 2f * PI.toFloat()
        val logoSize = 116f * density
        val half = logoSize / 2f
        val centerX = width / 2f
        val centerY = height / 2f - 8f * density
        paint.shader = RadialGradient(centerX, centerY, logoSize, intArrayOf(0x22efa879, 0x00000000), null, Shader.TileMode.CLAMP)
        canvas.drawCircle(centerX, centerY, logoSize, paint)
        paint.shader = null; paint.color = 0x78000000
        // The ground shadow is drawn before any transform, so it does not bob or tilt.
        canvas.drawOval(centerX - half * .88f, centerY + half + 12f * density, centerX + half * .88f, centerY + half + 23f * density, paint)

        val save = canvas.save()
        canvas.translate(centerX, centerY - 3f * density * sin(turn.toDouble()).toFloat())
        camera.save()
        camera.rotateX(7f + 4f * cos(turn.toDouble()).toFloat())
        camera.rotateY(-13f + 15f * sin(turn.toDouble()).toFloat())
        camera.rotateZ(1.5f * sin(turn.toDouble()).toFloat())
        // camera save/restore stops the rotations from piling up between frames; only the
        // resulting matrix reaches the canvas.
        camera.getMatrix(projection); camera.restore(); canvas.concat(projection)

        val bounds = RectF(-half, -half, half, half)
        // Nine copies, each shifted a further 0.75 dp diagonally and drawn farthest first, form
        // the extruded edge; layer 9 is offset 6.75 dp and coloured rgb(170, 98, 58).
        for (layer in 9 downTo 1) {
            val offset = layer * .75f * density
            paint.color = Color.rgb(0x8f + layer * 3, 0x50 + layer * 2, 0x31 + layer)
            canvas.drawRoundRect(
                bounds.left + offset,
                bounds.top + offset,
                bounds.right + offset,
                bounds.bottom + offset,
                27f * density,
                27f * density,
                paint,
            )
        }
        // The gradient slides sideways by up to 40% of half the size, in step with the bob.
        val highlight = sin(turn.toDouble()).toFloat() * half * .4f
        paint.shader = LinearGradient(
            -half + highlight,
            -half,
            half + highlight,
            half,
            intArrayOf(0xffffd6ad.toInt(), 0xffefa879.toInt(), 0xffcf8658.toInt()),
            floatArrayOf(0f, .5f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRoundRect(bounds, 27f * density, 27f * density, paint)
        paint.shader = null; paint.style = Paint.Style.STROKE; paint.strokeWidth = density
        paint.color = 0x70fff1de; canvas.drawRoundRect(bounds, 27f * density, 27f * density, paint)
        paint.style = Paint.Style.FILL

        val drawing = canvas.save()
        canvas.translate(-half, -half)
        // Moves the origin to the tile's top-left corner and makes one glyph unit logoSize/64,
        // about 1.81 dp.
        val scale = logoSize / 64f
        canvas.scale(scale, scale)
        // A translucent copy offset by (0.35, 0.8) units goes first, and the dark glyph is drawn
        // over it at the true position, leaving a light edge.
        canvas.translate(.35f, .8f)
        paint.color = 0x65ffe6c8
        canvas.drawPath(letter, paint)
        canvas.translate(-.35f, -.8f)
        paint.color = 0xff191817.toInt()
        canvas.drawPath(letter, paint)
        canvas.restoreToCount(drawing)
        canvas.restoreToCount(save)
    }
}
