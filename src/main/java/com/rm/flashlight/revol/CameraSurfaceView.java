/*
 * A SurfaceView that, on API levels up to Honeycomb, asks its holder for the push-buffers surface
 * type and ignores any failure. setSurfaceSize lets callers resize both the view's layout and its
 * surface together.
 */
package com.rm.flashlight.revol;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class CameraSurfaceView extends SurfaceView {
	public CameraSurfaceView(Context context) {
		super(context);
        // Newer levels skip this call; an exception here is swallowed so the view is still
        // created.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            try {
                getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            } catch (Exception ignored) {}
        }
	}

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            try {
                getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            } catch (Exception ignored) {}
        }
	}
	
	/**
	 * The view must already have layout params, as it does once inflated or added to a parent.
	 */
	public void setSurfaceSize(int width, int height) {
		ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		this.setLayoutParams(layoutParams);
		// The surface then follows the view's new layout size instead of a fixed size.
		this.getHolder().setSizeFromLayout();
	}
}
