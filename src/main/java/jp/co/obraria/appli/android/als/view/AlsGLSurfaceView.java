/*
 * Passes touch input from this view to the cocos2d-x renderer. Each MotionEvent is copied on the
 * UI thread into pointer ids and coordinates, then handed over through queueEvent so the renderer
 * handles it on the GL thread. Touch handling uses the renderer stored by setCocos2dxRenderer.
 */
package jp.co.obraria.appli.android.als.view;

import android.content.Context;
import android.view.MotionEvent;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class AlsGLSurfaceView extends Cocos2dxGLSurfaceView{
    /**
     * A local copy of the renderer, because the touch handling below calls it directly.
     */
    private Cocos2dxRenderer mCocos2dxRenderer;
    private int original_width = 0;
    private int original_height = 0;

    public AlsGLSurfaceView(Context context){
        super(context);
    }

    @Override
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        super.setCocos2dxRenderer(renderer);
        this.mCocos2dxRenderer = renderer;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Values are copied into arrays and locals before queueing because the MotionEvent may be
        // recycled once onTouchEvent returns, so the queued lambdas cannot read it later.
        int[] ids = new int[event.getPointerCount()];
        float[] xs = new float[event.getPointerCount()];
        float[] ys = new float[event.getPointerCount()];

        for (int i=0; i<event.getPointerCount(); ++i) {
            ids[i] = event.getPointerId(i);
            xs[i] = event.getX(i);
            ys[i] = event.getY(i);
        }

        // Masking removes the pointer-index bits, so the POINTER_DOWN and POINTER_UP cases match
        // whichever finger caused the event.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_CANCEL: {
                queueEvent(() -> {
                    mCocos2dxRenderer.handleActionCancel(ids, xs, ys);
                });
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                // Shifting out the index bits gives the pointer that changed; for example, action
                // 0x0105 >> 8 = 1, the second pointer.
                int indexPointerDown = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int id = event.getPointerId(indexPointerDown);
                float x = event.getX(indexPointerDown);
                float y = event.getY(indexPointerDown);

                queueEvent(() -> {
                    mCocos2dxRenderer.handleActionDown(id, x, y);
                });
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int indexPointUp = event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                int id = event.getPointerId(indexPointUp);
                float x = event.getX(indexPointUp);
                float y = event.getY(indexPointUp);

                queueEvent(() -> {
                    mCocos2dxRenderer.handleActionUp(id, x, y);
                });
                break;
            }
            // For the first finger down, index 0 is the only pointer, so the values copied earlier
            // are reused.
            case MotionEvent.ACTION_DOWN: {
                int id = event.getPointerId(0);
                float x = xs[0];
                float y = ys[0];
                queueEvent(() -> {
                    mCocos2dxRenderer.handleActionDown(id, x, y);
                });
                break;
            }
            case MotionEvent.ACTION_UP: {
                int id = event.getPointerId(0);
                float x = xs[0];
                float y = ys[0];
                queueEvent(() -> {
                    mCocos2dxRenderer.handleActionUp(id, x, y);
                });
                break;
            }
            // A move reports every active pointer in a single call, unlike down and up, which
            // report one pointer each.
            case MotionEvent.ACTION_MOVE: {
                queueEvent(() -> {
                    mCocos2dxRenderer.handleActionMove(ids, xs, ys);
                });
                break;
            }
            // Other action types, such as outside touches, are dropped but still consumed.
            default: {
                break;
            }
        }

        // Returning true in every case consumes the touch, so this view keeps receiving the rest
        // of the gesture.
        return true;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
