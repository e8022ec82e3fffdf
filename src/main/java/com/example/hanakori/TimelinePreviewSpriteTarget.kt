/*
 * Coil load target for a timeline preview sprite image. Each callback first compares the URL in
 * the view's tag spec with the spec the load was started for, so a view rebound to another frame
 * ignores stale results. On success it sets the drawable, then posts a frame request carrying the
 * orientation settings to the view.
 */
package com.example.hanakori

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.target.Target

// Results are only applied while the view is still bound to the same frame image.
internal class TimelinePreviewSpriteTarget(
    private val imageView: ImageView,
    private val frameSpec: TimelinePreviewFrameSpec,
    private val successImageView: ImageView,
    private val successFrameSpec: TimelinePreviewFrameSpec,
    private val rotationDegrees: Int,
    private val mirrored: Boolean,
    private val upsideDown: Boolean,
) : Target {
    /**
     * The placeholder is ignored, so the view keeps its current image until success or error.
     */
    override fun onStart(placeholder: Drawable?) = Unit

    override fun onError(error: Drawable?) {
        if ((imageView.tag as? TimelinePreviewFrameSpec)?.imageUrl == frameSpec.imageUrl) {
            imageView.setImageDrawable(null)
        }
    }

    override fun onSuccess(result: Drawable) {
        val currentSpec = successImageView.tag as? TimelinePreviewFrameSpec
        // A null tag or a different URL means the view now shows another frame, so the result is
        // dropped.
        if (currentSpec?.imageUrl != successFrameSpec.imageUrl) return
        successImageView.setImageDrawable(result)
        // Posting runs the frame request later on the view's queue, using the spec read from the
        // tag.
        successImageView.post(
            TimelinePreviewSpriteFrameRequest(
                imageView = successImageView,
                frameSpec = currentSpec,
                rotationDegrees = rotationDegrees,
                mirrored = mirrored,
                upsideDown = upsideDown,
            )
        )
    }
}
