package jp.co.talrovo.kineticlib;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

/**
 * GLView
 */
public class KineticGLView extends GLSurfaceView{

	private KineticEngine host;
	private KineticRenderer renderer = null;
	public KineticGLView(KineticEngine owner) {
		super(owner.activity);

		host = owner;
		
		renderer = new KineticRenderer(owner);
		setRenderer(renderer);

		setRenderMode(KineticGLView.RENDERMODE_WHEN_DIRTY);
	}
	@Override
	public void onPause(){
		super.onPause();
	}
	@Override
	public void onResume(){
		super.onResume();
	}

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
    	if (host != null){
    		// Same lock as the renderer, so native touch handling never overlaps a native frame.
    		synchronized(host.lock){
    			try{
    				host.nativeInterface.JniOnTouchEvent(event);
    			}catch (Exception e){
    				host.reportError(e.toString());
    			}
    		}
    	}
        // Returning true keeps the rest of each gesture coming here.
        return true;
    }
}
