// Stands in for RootEncoder's ImageObjectFilterRender (a GL renderer, not rebuilt here): keeps the image and its
// placement, draws nothing.
package com.pedro.encoder.input.gl.render.filters.`object`

import android.graphics.Bitmap

class ImageObjectFilterRender {
    var image: Bitmap? = null
        private set
    var alpha = 1f
        private set
    var scale = 0f to 0f
        private set
    var position = 0f to 0f
        private set

    fun setImage(image: Bitmap) { this.image = image }
    fun setAlpha(alpha: Float) { this.alpha = alpha }
    fun setScale(x: Float, y: Float) { scale = x to y }
    fun setPosition(x: Float, y: Float) { position = x to y }
}
