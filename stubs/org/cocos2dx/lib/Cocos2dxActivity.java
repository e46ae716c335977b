// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxActivity (Java side of the engine).
// Sets the content view to a FrameLayout holding the GL view of onCreateView() with a renderer.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sContext = null;
	protected Cocos2dxGLSurfaceView mGLSurfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		FrameLayout frameLayout = new FrameLayout(this);
		mGLSurfaceView = onCreateView();
		frameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		mGLSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());
		setContentView(frameLayout);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	// The activity created last (null before the first onCreate).
	public static Context getContext() {
		return sContext;
	}

	// No GL thread runs here: the view's queueEvent runs the event at once.
	public void runOnGLThread(final Runnable runnable) {
		mGLSurfaceView.queueEvent(runnable);
	}
}
