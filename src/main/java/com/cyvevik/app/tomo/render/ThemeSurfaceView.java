package com.cyvevik.app.tomo.render;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The preview's GL surface. It tells whether a renderer was set, since onPause and onResume may
 * only be passed on to GLSurfaceView after setRenderer.
 */
public class ThemeSurfaceView extends GLSurfaceView {
    private boolean mIsSetRenderer = false;

    public ThemeSurfaceView(Context context) {
        super(context);
    }

    public ThemeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setRenderer(Renderer renderer) {
        super.setRenderer(renderer);
        mIsSetRenderer = true;
    }

    public boolean isSetRenderer() {
        return mIsSetRenderer;
    }
}
