// Stands in for RootEncoder's OpenGlView (a GL renderer, not rebuilt here): the preview surface, keeping the filter
// it is given.
package com.pedro.rtplibrary.view

import android.content.Context
import android.view.SurfaceView
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender

class OpenGlView(context: Context) : SurfaceView(context) {
    var filter: ImageObjectFilterRender? = null
        private set

    /**
     * Only stored here; RootEncoder draws it over the frames.
     */
    fun setFilter(filter: ImageObjectFilterRender) { this.filter = filter }
}
