/*
 * Shows one adapter item at a time. showPage removes the old child, asks the adapter for a fresh
 * view with no convert view, wraps the index around the item count, and updates the page text and,
 * when asked, the photo callback. onInterceptTouchEvent and onTouchEvent share the down position
 * and the drag flag. Once a horizontal move passes the touch slop, the view takes the gesture,
 * drags the page with the finger and, on release, flips or snaps back. The auto-flow runnable
 * reposts itself on the view's handler until it is stopped.
 */
package com.norrinor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * 照片翻页控件：一次显示适配器中的一页，左右滑动切换到下一页或上一页(首尾相接)，
 * 也可按时间间隔自动翻页。页码以"当前页/总页数"显示在setTextView给出的TextView上。
 * 照片信息回调在装上时和每次翻页时收到所示照片的路径。
 */
public class ViewFlow extends AdapterView<Adapter> {

	private Adapter mAdapter;
	private View mCurrentView;
	/**
	 * Always within 0..count-1 while the adapter has items, else 0.
	 */
	private int mCurrentPosition = 0;
	/** 两侧缓存页数；本控件一次只生成当前一页，此值只作记录 */
	private int mSideBuffer = 1;
	private TextView mTextView;
	/**
	 * Auto-flip interval in milliseconds.
	 */
	private long mTimeSpan = 3000;
	private HistoryRecordManagement.ResetPhotoInfoCallBack mResetPhotoInfoCallBack;

	private int mTouchSlop;
	private float mDownX;
	private boolean mDragging = false;

	/** 自动翻页：每隔mTimeSpan翻到下一页 */
	private Runnable mAutoFlowRunnable = new Runnable() {
		@Override
		public void run() {
			// Wraps from the last page to the first; the runnable reposts itself, so flipping
			// continues until stopAutoFlowTimer.
			showPage(mCurrentPosition + 1, true);
			postDelayed(this, mTimeSpan);
		}
	};

	/**
	 * 页面切换的监听
	 */
	public interface ViewSwitchListener {
		/**
		 * @param view     新显示的页面
		 * @param position 新页面的位置
		 */
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	/**
	 * 换上新的适配器，显示第一页
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		// The first page is shown without the callback; a null adapter leaves no page and the text
		// reads 0/0.
		showPage(0, false);
	}

	@Override
	public View getSelectedView() {
		return mCurrentView;
	}

	@Override
	public void setSelection(int position) {
		showPage(position, true);
	}

	public void setmSideBuffer(int sideBuffer) {
		mSideBuffer = sideBuffer;
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
		updateText();
	}

	public void setTimeSpan(long timeSpan) {
		mTimeSpan = timeSpan;
	}

	public void startAutoFlowTimer() {
		// Removing first keeps repeated starts from queueing several runnables and flipping
		// faster.
		removeCallbacks(mAutoFlowRunnable);
		postDelayed(mAutoFlowRunnable, mTimeSpan);
	}

	public void stopAutoFlowTimer() {
		removeCallbacks(mAutoFlowRunnable);
	}

	public void setResetPhotoInfoCallBack(HistoryRecordManagement.ResetPhotoInfoCallBack callBack) {
		mResetPhotoInfoCallBack = callBack;
		reportShownPhoto();
	}

	/** 把所示照片的路径交给回调 */
	private void reportShownPhoto() {
		if (mResetPhotoInfoCallBack != null && mCurrentView != null) {
			// Items are cast to ImageItem, so an adapter holding other types throws here; a
			// placeholder's null path is passed on as it is.
			ImageItem item = (ImageItem) mAdapter.getItem(mCurrentPosition);
			mResetPhotoInfoCallBack.initPhotoInfo(item.getPathString());
		}
	}

	/**
	 * 显示第position页(超出范围时首尾相接)；notify为true时把该页照片路径交给回调
	 */
	private void showPage(int position, boolean notify) {
		removeAllViewsInLayout();
		mCurrentView = null;
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count > 0) {
			// Wraps both ways: with 5 items, -1 gives 4, 5 gives 0 and 7 gives 2.
			mCurrentPosition = (position % count + count) % count;
			mCurrentView = mAdapter.getView(mCurrentPosition, null, this);
			ViewGroup.LayoutParams params = mCurrentView.getLayoutParams();
			if (params == null) {
				params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			}
			// Added without a layout request for the add itself; the single requestLayout at the
			// end covers it.
			addViewInLayout(mCurrentView, 0, params, true);
			if (notify) {
				reportShownPhoto();
			}
		} else {
			mCurrentPosition = 0;
		}
		updateText();
		requestLayout();
		invalidate();
	}

	private void updateText() {
		if (mTextView != null) {
			int count = mAdapter == null ? 0 : mAdapter.getCount();
			// Shown one-based: index 0 of 5 reads 1/5.
			mTextView.setText(count == 0 ? "0/0" : (mCurrentPosition + 1) + "/" + count);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (mCurrentView != null) {
			mCurrentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (mCurrentView != null) {
			mCurrentView.layout(0, 0, right - left, bottom - top);
		}
	}

	/**
	 * 横向移动超过系统阈值时接管触摸，否则交给页面(照片的点击)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only horizontal distance counts, so vertical moves keep going to the page.
				if (Math.abs(ev.getX() - mDownX) > mTouchSlop) {
					mDragging = true;
				}
				break;
		}
		return mDragging;
	}

	/**
	 * 页面跟随手指移动；松开时移动超过宽度的1/6则翻页，否则回到原位
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(dx) > mTouchSlop) {
					mDragging = true;
					// 外层可滚动控件不再截走横向滑动
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
				}
				if (mDragging && mCurrentView != null) {
					mCurrentView.setTranslationX(dx);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// getWidth() / 6 is integer division: at width 600 the threshold is 100 px, so dx
				// -150 flips forward while 80 snaps back; CANCEL never flips.
				if (ev.getAction() == MotionEvent.ACTION_UP && mDragging && Math.abs(dx) > getWidth() / 6) {
					// A leftward swipe, with negative dx, goes to the next page.
					showPage(dx < 0 ? mCurrentPosition + 1 : mCurrentPosition - 1, true);
				} else if (mCurrentView != null) {
					mCurrentView.setTranslationX(0);
				}
				mDragging = false;
				break;
		}
		// Consuming every event keeps the rest of the gesture coming here.
		return true;
	}
}
