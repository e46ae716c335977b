// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxRenderer: the touch handlers record
// each call in the stand-in engine's record (game.engine.NativeEngine); nothing is drawn.
package org.cocos2dx.lib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import game.engine.NativeEngine;

public class Cocos2dxRenderer implements GLSurfaceView.Renderer {
	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {}
	@Override public void onSurfaceChanged(GL10 gl, int width, int height) {}
	@Override public void onDrawFrame(GL10 gl) {}

	public void handleActionDown(int id, float x, float y) { NativeEngine.record("handleActionDown", id, x, y); }
	public void handleActionUp(int id, float x, float y) { NativeEngine.record("handleActionUp", id, x, y); }
	public void handleActionMove(int[] ids, float[] xs, float[] ys) { NativeEngine.record("handleActionMove", ids, xs, ys); }
	public void handleActionCancel(int[] ids, float[] xs, float[] ys) { NativeEngine.record("handleActionCancel", ids, xs, ys); }
}
