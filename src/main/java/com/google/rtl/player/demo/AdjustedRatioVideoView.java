/*
 * Sizes a video view to keep the aspect ratio given through setVideoSize by shrinking one side of
 * the space the parent allows; until both sizes are positive it measures like a plain view.
 */
package com.google.rtl.player.demo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class AdjustedRatioVideoView extends VideoView {

  private int mVideoWidth;
  private int mVideoHeight;

  public AdjustedRatioVideoView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AdjustedRatioVideoView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public AdjustedRatioVideoView(Context context) {
    super(context);
  }

  /**
   * Only stores the size and does not request a layout, so the ratio applies from the next measure
   * pass.
   */
  public void setVideoSize(int width, int height) {
    mVideoWidth = width;
    mVideoHeight = height;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

    int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
    int height = getDefaultSize(mVideoHeight, heightMeasureSpec);

    if (mVideoWidth > 0 && mVideoHeight > 0) {
      // Compares the ratios by cross-multiplying instead of dividing: a 1920x1080 video offered
      // 1000x1000 gives 1920*1000 > 1000*1080, so the height becomes 1000*1080/1920 = 562 after
      // integer division.
      if (mVideoWidth * height > width * mVideoHeight) {
        height = width * mVideoHeight / mVideoWidth;
      } else if (mVideoWidth * height < width * mVideoHeight) {
        width = height * mVideoWidth / mVideoHeight;
      }
    }
    setMeasuredDimension(width, height);
  }

}
