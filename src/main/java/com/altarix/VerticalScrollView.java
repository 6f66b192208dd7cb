/*
 * A ScrollView with a scrollEnabled flag, true by default, that controls what touch dispatch
 * reports back and whether drags are taken away from child views.
 */
package com.altarix;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class VerticalScrollView extends ScrollView{

  private boolean scrollEnabled = true;
  public VerticalScrollView(Context context) {
     super(context);
  }
  

  
  public VerticalScrollView(Context context, AttributeSet attrs) {
     super(context, attrs);
  }
  
  public VerticalScrollView(Context context, AttributeSet attrs, int defStyle)
  {
     super(context, attrs, defStyle);
  }

  public boolean getScrollEnabled(){
    return scrollEnabled;
  }

  public void setScrollEnabled(boolean scroll){
    scrollEnabled=scroll;
  }


  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // The event always reaches super first; the return value only reports whether it was handled,
    // so with scrolling disabled every event is reported as unhandled.
    super.dispatchTouchEvent(ev);
    return scrollEnabled;
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    Log.v("TableFixedHdr","touch intercepted:");
    int action = ev.getAction();
    switch (action) {
    // A down goes to super, the same as any other action that is not a move.
    case MotionEvent.ACTION_DOWN:
      break;
    case MotionEvent.ACTION_MOVE:
      // while scrolling is enabled super intercepts a drag; while disabled every move is intercepted
      if(scrollEnabled) {
        return super.onInterceptTouchEvent(ev);
      } else {
        return true;
      }
    }

    return super.onInterceptTouchEvent(ev);
  }
}
