/*
 * A ListView that routes touches to a DragListener when a press begins left of Utils.DragMaxWidth.
 * onInterceptTouchEvent records that choice in mTouched on every ACTION_DOWN and reports it
 * through touching. onTouchEvent then either consumes the event itself, passing down and move to
 * drag and up or cancel to touching(false), or falls back to normal list scrolling and clicks when
 * no drag is active.
 */
package com.obvilor.myfiles.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.obvilor.myfiles.utils.Utils;

public class FileListView extends ListView {

	public interface DragListener {
		public void touching(boolean touch);
		public void drag(MotionEvent ev);
	}//interface DragListener
	
	private boolean mTouched = false;
	private DragListener mDragListener = null;
	
	public FileListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}//ctor.

	public FileListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}//ctor.
	
	public FileListView(Context context) {
		super(context);
	}//ctor.
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handle = false;
		
		// This stays true across the gesture after up or cancel, until onInterceptTouchEvent sees
		// the next ACTION_DOWN.
		if (mDragListener!=null && mTouched) {
			handle = true;
			
			switch (ev.getAction()) {
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragListener.touching(false);
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				mDragListener.drag(ev);
				break;
			}//switch
			
		} else {
			try {
				handle = super.onTouchEvent(ev);
			} catch (Exception e) {
				
			}//try
		}//if
		
		return handle;
	}//onTouchEvent.

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mDragListener!=null && ev.getX() < Utils.DragMaxWidth) {
				mTouched = true;
				mDragListener.touching(true);
			} else {
				mTouched = false;
				if (mDragListener!=null) {
					mDragListener.touching(false);
				}//if
			}//if
			break;
		}//switch
		
		return super.onInterceptTouchEvent(ev);
	}//onInterceptTouchEvent.
	
	public void setDragListener(DragListener l) {
		mDragListener = l;
	}//setDragListener.
}//class FileListView
