/*
 * VideoView that shrinks one measured side so the video keeps its width-to-height ratio inside the
 * space the parent allows. Callers pass the video's pixel size through setVideoSize. Until both
 * values are positive, the default measured size is kept.
 */
package com.jalnovex.heineken.extensions

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView

class KeepRatioVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr) {

    private var mVideoWidth = 0
    private var mVideoHeight = 0

    /**
     * Only stores the size; it takes effect on the next measure pass.
     */
    fun setVideoSize(width: Int, height: Int) {
        mVideoWidth = width
        mVideoHeight = height
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = getDefaultSize(mVideoWidth, widthMeasureSpec)
        var height = getDefaultSize(mVideoHeight, heightMeasureSpec)


        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Ratios are compared by cross-multiplying. For example, a 1920x1080 video in
            // 1000x1000 gives 1920000 > 1080000, so height becomes 1000*1080/1920 = 562 after
            // integer division.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth
            } else if (mVideoWidth * height < width * mVideoHeight) {
                // The video is narrower than the space, so the width shrinks to match the height
                // instead.
                width = height * mVideoWidth / mVideoHeight
            } else {
                // Keep size
            }
        }
        setMeasuredDimension(width, height)
    }
}
