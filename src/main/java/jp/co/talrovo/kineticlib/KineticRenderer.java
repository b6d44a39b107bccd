package jp.co.talrovo.kineticlib;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer
 */
public class KineticRenderer implements GLSurfaceView.Renderer {

	private KineticEngine host;
	private int frameCount;
	private long lastFrameTime;
	
	public KineticRenderer(KineticEngine owner) {
		host = owner;

		frameCount = 0;
    	lastFrameTime = 0;
	}
	public void logDebug(String text){
		app.ui.Util.logWithTag("[KineticRenderer]", text);
	}
	
	@Override
	public void onDrawFrame(GL10 gl){
		final long nowTime = System.currentTimeMillis();

		// The first 199 frames each sleep an extra 10 ms.
		if (++frameCount < 200){
			try{Thread.sleep(10);}catch (InterruptedException e){}
		}
		// Keeps frames at least host.renderSleepTimeMillis ms apart: with 33 and 20 ms since the last
		// frame, it sleeps 13. lastFrameTime starts at 0, so the first frame is never held back.
		if ((nowTime - lastFrameTime) < host.renderSleepTimeMillis){
			try{Thread.sleep(host.renderSleepTimeMillis - (nowTime - lastFrameTime));}catch (InterruptedException e){}
		}
	        
		if (host != null){
    		synchronized(host.lock){
    			if (host.resumed){
    				try{
    					host.nativeInterface.JniOnDrawFrame();
    				}catch (Exception e){
    					host.reportError(e.toString());
    				}
    			}
    		}
    	}
		// With RENDERMODE_WHEN_DIRTY this request is what keeps frames coming; once not resumed,
		// drawing stops until another request.
		if (host.resumed){
	    	if (host.glView != null){
	    		host.glView.requestRender();
	    	}
		}
    	lastFrameTime = nowTime;
    }

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height){
		logDebug("onSurfaceChanged");
		
		if (host != null){
    		synchronized(host.lock){
    			if (host.resumed){
    				try{
		        		host.nativeInterface.JniOnSurfaceChanged(width, height);
    				}catch (Exception e){
    					host.reportError(e.toString());
    				}
    			}
    		}
    	}
    }

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		logDebug("onSurfaceCreated");
		
		if (host != null){
    		synchronized(host.lock){
    			if (host.resumed){
    				try{
		        		host.nativeInterface.JniOnSurfaceCreated();
    				}catch (Exception e){
    					host.reportError(e.toString());
    				}
    			}
    		}
    	}
	}
}
