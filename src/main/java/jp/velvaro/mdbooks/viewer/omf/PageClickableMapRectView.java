/*
 * Tracks a short press on one clickable rect. ACTION_DOWN marks the view pressed and starts a 400
 * ms daemon Timer that clears the press, while ACTION_UP or ACTION_CANCEL clears it sooner. Other
 * actions fall through to FrameLayout.
 */
package jp.velvaro.mdbooks.viewer.omf;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.Timer;
import java.util.TimerTask;

public class PageClickableMapRectView extends FrameLayout{
    public PageClickableMapRect rect;
    Timer timer;
    TouchTimerTask touchTask;
    // 0: released, 1: pressed
    int touchState=0;

    /**
     * Runs on the timer's own thread, not the UI thread, when the press window expires.
     */
    class TouchTimerTask extends TimerTask {
        @Override
        public void run() {
            touchState=0;
            if(timer!=null){
                timer.cancel();
                timer.purge();
                timer=null;
            }
        }
    }

    /**
     * Returning true claims the gesture so later events reach this view. A second DOWN while
     * pressed does not restart the timer.
     */
    public boolean startTouch(){
        if(touchState==0) {
            touchState=1;
            touchTask=new TouchTimerTask();
            timer=new Timer(true);
            timer.schedule(touchTask, 400);
        }
        return true;
    }

    /**
     * Returns false, so up and cancel events are reported as not consumed.
     */
    public boolean cancelTouch(){
        if(touchState==1){
            touchState=0;
            if(timer!=null) {
                timer.cancel();
                timer.purge();
                timer=null;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        String str="rect do onTouchEvent:" + event.getAction();
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            return this.startTouch();
        }
        else if(MotionEvent.ACTION_UP==event.getAction()||MotionEvent.ACTION_CANCEL==event.getAction()){
            return this.cancelTouch();
        }
        else return super.onTouchEvent(event);
    }



    public PageClickableMapRectView(Context context) {
        super(context);
    }
}
