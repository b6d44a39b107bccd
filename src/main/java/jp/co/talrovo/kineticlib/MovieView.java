package jp.co.talrovo.kineticlib;

import android.view.MotionEvent;
import android.widget.VideoView;

/**
 * Video
 */
public class MovieView extends VideoView{

	private KineticEngine engine = null;
	private long startTime = 0;
	private boolean touchable = false;
	private boolean skipEnabled = false;
	
	public MovieView(KineticEngine engine, boolean touchable, boolean skipEnabled){
		super(engine.activity);
		this.engine = engine;
		startTime = System.currentTimeMillis();
		this.touchable = touchable;
		this.skipEnabled = skipEnabled;
	}
	
    @Override
    public boolean onTouchEvent(final MotionEvent event){
    	app.ui.Util.log("MovieView: Touch");
    	if (engine != null){
    		// Only skippable after strictly more than 3000 ms: with startTime 5000, a touch at
    		// 8000 is ignored and one at 8001 stops playback.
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
        // Every touch is consumed, whether ignored or not.
        return true;
    }
}
