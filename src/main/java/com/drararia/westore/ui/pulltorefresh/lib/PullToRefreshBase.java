/*
 * Vertical LinearLayout that holds the single view made by createRefreshableView and watches
 * touches over it. onInterceptTouchEvent records where a touch starts, then takes over the gesture
 * once the finger has moved down past the touch slop while the subclass reports its view at the
 * top. onTouchEvent then follows the remaining moves, and pullTo starts a refresh once the pull
 * passes the threshold. mRefreshing then blocks further pulls until onRefreshComplete or
 * setRefreshing(false) clears it.
 */
package com.drararia.westore.ui.pulltorefresh.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/** 包着一个可刷新的 View：在其顶端向下拉过一段距离即开始刷新 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener {
		void onRefresh();

		void onRefreshMore();
	}

	/** 触发刷新需要下拉的距离，单位 dp */
	private static final int PULL_THRESHOLD_DP = 60;

	private final T mRefreshableView;
	private OnRefreshListener mOnRefreshListener;
	private boolean mPullToRefreshEnabled = true;
	private boolean mRefreshing;
	private float mDownY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Called from the constructor, so fields declared in the subclass are not yet set while it
		// runs.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** 可刷新的 View 是否已在顶端 */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		mPullToRefreshEnabled = enabled;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
	}

	public boolean isRefreshing() {
		return mRefreshing;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While a refresh runs or pulling is disabled, the whole gesture stays with the child
		// view.
		if (!mPullToRefreshEnabled || mRefreshing) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// This down point is the origin for both the slop test and the pull distance measured
			// in pullTo.
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A pull down at the top is taken once past the touch slop, before the list starts to
			// scroll and stops passing the gesture here; onTouchEvent follows the rest of it.
			if (event.getY() - mDownY > ViewConfiguration.get(getContext()).getScaledTouchSlop() && isReadyForPull()) {
				pullTo(event.getY());
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 拉动已被拦截，余下的手势在此结束
		if (event.getAction() == MotionEvent.ACTION_MOVE && mPullToRefreshEnabled && !mRefreshing) {
			pullTo(event.getY());
		}
		// Returning true keeps the rest of the gesture coming here, including the moves that
		// pullTo measures.
		return true;
	}

	private void pullTo(float y) {
		// Distance is measured from the down point, not from where interception began; at density
		// 3 the finger must go more than 180 px below mDownY.
		float threshold = PULL_THRESHOLD_DP * getResources().getDisplayMetrics().density;
		if (y - mDownY > threshold) {
			// Set before the listener runs, so it fires at most once per pull; a listener that
			// calls onRefreshComplete right away leaves the flag false.
			mRefreshing = true;
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh();
			}
		}
	}
}
