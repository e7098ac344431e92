package com.norrinor.ui;

/**
 * ViewFlow的委托
 * 
 */
public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	/**
	 * 设置引用
	 * 
	 * @param view
	 */
	public void setViewFlow(ViewFlow view);

	/**
	 * 滑动时的触发触发事件
	 * 
	 * @param h
	 * @param v
	 * @param oldh
	 * @param oldv
	 */
	public void onScrolled(int h, int v, int oldh, int oldv);

}
