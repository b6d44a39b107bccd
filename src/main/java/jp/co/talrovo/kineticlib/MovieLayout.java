package jp.co.talrovo.kineticlib;

import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Video
 */
public class MovieLayout extends LinearLayout{

	private KineticEngine engine = null;
	private long startTime = 0;
	private boolean touchable = false;
	private boolean skipEnabled = false;
	
	public MovieLayout(KineticEngine engine, boolean touchable, boolean skipEnabled){
		super(engine.activity);
		this.engine = engine;
		startTime = System.currentTimeMillis();
		this.touchable = touchable;
		this.skipEnabled = skipEnabled;
	}
	
    @Override
    public boolean onTouchEvent(final MotionEvent event){
    	app.ui.Util.log("MovieLayout: Touch");
    	if (engine != null){
    		// Skips only when enabled and more than 3000 ms have passed: started at 10000, a touch
    		// at 13000 is ignored, one at 13001 stops the movie.
    		if (skipEnabled && (System.currentTimeMillis() - (startTime + 3000)) > 0){
    			engine.stopMovie();
        		synchronized(engine.lock){
        			try{
        				engine.nativeInterface.JniOnTouchEvent(event);
        			}catch (Exception e){
        				engine.reportError(e.toString());
        			}
        		}
    		}
    	}
        return true;
    }
}
