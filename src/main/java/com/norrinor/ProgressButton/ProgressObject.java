/*
 * Base row view for the progress list: it holds a status code and a listener, and subclasses
 * supply upload and setStatue. The default listener does nothing, so status changes made before
 * SetOnStatueChangeListener is called notify no one.
 */
package com.norrinor.ProgressButton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class ProgressObject extends RelativeLayout{
	public int mStatue;
	public OnStatueChangeListener mOnStatueChangeListener=new OnStatueChangeListener(){

		@Override
		public void StatueChangeListener(boolean isDBClose) {
		}};
	
	public int getStatue()
	{
		return mStatue;
	}

	public interface OnStatueChangeListener{
		public void StatueChangeListener(boolean isDBClose);
	}
	
	public ProgressObject(Context context) {
		super(context);
	}

	public ProgressObject(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void SetOnStatueChangeListener(OnStatueChangeListener listener)
	{
		mOnStatueChangeListener=listener;
	}
	public abstract void upload();
	public abstract void setStatue(int statue);
}
