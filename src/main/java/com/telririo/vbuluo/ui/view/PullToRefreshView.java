/*
 * Wraps one list or ScrollView child in a vertical column whose first row is the header, kept
 * above the top edge by a negative top margin equal to its height. Touch handling measures the
 * finger's travel from where it went down. onInterceptTouchEvent takes the gesture from the child
 * once a pull starts. onTouchEvent then changes the header margin, which shifts the whole column
 * down to reveal the header or up to reveal the footer. On release the pull either locks into a
 * refresh, which blocks new pulls until a ...RefreshComplete call runs reset(), or springs back.
 */
package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.telririo.vbuluo.android.R;

/**
 * A vertical LinearLayout that puts a header (refresh_header) above the list or ScrollView it
 * holds and, after addBottomWidget(), a footer (refresh_footer) below it. A finger that pulls the
 * list down from its top by at least the header height starts the header refresh; one that pulls
 * it up from its end by at least the footer height starts the footer refresh. Both stay shown
 * until onHeaderRefreshComplete() / onFooterRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * Pull state: set when the finger passes the touch slop in an allowed direction, and set back
	 * to NONE on each ACTION_DOWN and in release().
	 */
	private static final int NONE = 0, PULL_DOWN = 1, PULL_UP = 2;

	private final int mTouchSlop;
	private final View mHeaderView;
	private final int mHeaderHeight;
	private final ImageView mHeaderImage;
	private final ProgressBar mHeaderProgress;
	private final TextView mHeaderText, mHeaderUpdated;
	private View mFooterView;
	private int mFooterHeight;
	private ImageView mFooterImage;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;
	private AdapterView<?> mAdapterView;
	private ScrollView mScrollView;
	/**
	 * Y of the last ACTION_DOWN in this view's coordinates; every pull distance is counted from
	 * it.
	 */
	private int mDownY;
	private int mPull = NONE;
	/**
	 * True from a release that starts a refresh until reset(); while it is set, startPull refuses
	 * new pulls.
	 */
	private boolean mRefreshing;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdated = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		// Measured before any layout so the margin below hides the header exactly: a 60px header
		// gets top margin -60.
		mHeaderHeight = measureHeight(mHeaderView);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
		lp.topMargin = -mHeaderHeight;
		// Index 0 puts the header above the children inflated from XML, which are added after this
		// constructor runs.
		addView(mHeaderView, 0, lp);
	}

	private static int measureHeight(View v) {
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return v.getMeasuredHeight();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Only the first AdapterView or ScrollView child is taken; any other children are left as
		// they are.
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) child;
			} else if (child instanceof ScrollView) {
				mScrollView = (ScrollView) child;
			} else {
				continue;
			}
			// The content fills this view, so the footer below it shows only when pulled up.
			child.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			break;
		}
	}

	/** The ListView this view wraps, or null if it wraps none. */
	public ListView getListView() {
		return mAdapterView instanceof ListView ? (ListView) mAdapterView : null;
	}

	/** Adds the footer, which enables the pull-up refresh. */
	public void addBottomWidget() {
		// A second call keeps the first footer.
		if (mFooterView != null) {
			return;
		}
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterHeight = measureHeight(mFooterView);
		// Added last, so it sits below the content, off screen until the column is shifted up.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterHeight));
	}

	public void setLastUpdated(String lastUpdated) {
		mHeaderUpdated.setText(lastUpdated);
		// Null hides the line instead of showing it empty.
		mHeaderUpdated.setVisibility(lastUpdated == null ? View.GONE : View.VISIBLE);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/**
	 * Protected so a subclass can route the event to its own listener type, as PullToRefreshHeader
	 * does.
	 */
	protected void notifyHeaderRefresh() {
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	protected void notifyFooterRefresh() {
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	/**
	 * Either completion restores both the header and the footer, because reset() covers the whole
	 * view.
	 */
	public void onHeaderRefreshComplete() {
		reset();
	}

	public void onFooterRefreshComplete() {
		reset();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		// The DOWN is recorded here too, because the child usually consumes it and onTouchEvent
		// then never sees it.
		case MotionEvent.ACTION_DOWN:
			mDownY = y;
			mPull = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once a pull starts, returning true hands the rest of the gesture to onTouchEvent,
			// and the child receives a cancel.
			if (startPull(y - mDownY)) {
				move(y);
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int y = (int) e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = y;
			mPull = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// A DOWN that no child consumed arrives here, so a pull can also start in this method;
			// once a pull has started, every move redraws it.
			if (mPull != NONE || startPull(y - mDownY)) {
				move(y);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// UP and CANCEL both end a pull, and both are judged by the same distance.
			if (mPull != NONE) {
				move(y);
				release(y - mDownY);
			}
			break;
		}
		// Always true, so this view keeps receiving the moves of any gesture whose DOWN it got.
		return true;
	}

	/** Decides whether a finger that moved by deltaY since it went down starts a pull. */
	private boolean startPull(int deltaY) {
		// Moves inside the touch slop start nothing; with a 16px slop, a 10px drag leaves the
		// child scrolling.
		if (mRefreshing || Math.abs(deltaY) < mTouchSlop) {
			return false;
		}
		// A downward pull is allowed only at the top. An upward pull is allowed only at the end,
		// and only once addBottomWidget() has added a footer; otherwise mPull stays NONE.
		if (deltaY > 0 && atTop()) {
			mPull = PULL_DOWN;
		} else if (deltaY < 0 && mFooterView != null && atBottom()) {
			mPull = PULL_UP;
		}
		return mPull != NONE;
	}

	private boolean atTop() {
		if (mAdapterView != null) {
			View first = mAdapterView.getChildAt(0);
			// An empty list counts as being at its top; otherwise item 0 must be the first row
			// shown and must not be scrolled under the top padding.
			return first == null || mAdapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= mAdapterView.getPaddingTop();
		}
		// With neither a list nor a ScrollView, a pull down is always allowed.
		return mScrollView == null || mScrollView.getScrollY() <= 0;
	}

	private boolean atBottom() {
		if (mAdapterView != null) {
			View last = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			// The same test at the end: the last item must be shown, with its bottom inside the
			// bottom padding.
			return last == null || mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& last.getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
		}
		View content = mScrollView == null ? null : mScrollView.getChildAt(0);
		// The ScrollView is at its end when its content's height fits within the scrolled distance
		// plus its own height.
		return content == null || content.getHeight() <= mScrollView.getScrollY() + mScrollView.getHeight();
	}

	private void move(int y) {
		int d = y - mDownY;
		if (mPull == PULL_DOWN) {
			// The margin tracks the finger. With a 60px header, a 90px drag gives margin 30, so
			// the header is fully shown with 30px above it; dragging back above the start clamps
			// the margin to -60.
			setHeaderTopMargin(Math.max(d, 0) - mHeaderHeight);
			boolean release = d >= mHeaderHeight;
			mHeaderText.setText(release ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
			mHeaderImage.setRotation(release ? 180 : 0);
		} else {
			// Pulling up lowers the same margin, so the whole column rises: with a 60px header, a
			// -80 drag gives margin -140 and lifts the content 80px.
			setHeaderTopMargin(Math.min(d, 0) - mHeaderHeight);
			boolean release = -d >= mFooterHeight;
			mFooterText.setText(release ? R.string.pull_to_refresh_footer_release_label : R.string.pull_to_refresh_footer_pull_label);
			mFooterImage.setRotation(release ? 180 : 0);
		}
	}

	private void release(int deltaY) {
		int pull = mPull;
		mPull = NONE;
		// A pull counts only if the finger ended at least the header's height away (the footer's
		// height for a pull up); otherwise reset() snaps the view back.
		if (pull == PULL_DOWN && deltaY >= mHeaderHeight) {
			mRefreshing = true;
			// Margin 0 holds the header fully in view while the refresh runs.
			setHeaderTopMargin(0);
			mHeaderImage.setVisibility(View.GONE);
			mHeaderProgress.setVisibility(View.VISIBLE);
			mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
			notifyHeaderRefresh();
		} else if (pull == PULL_UP && -deltaY >= mFooterHeight) {
			mRefreshing = true;
			// Shifts the column up by exactly the footer height, which leaves the footer in view
			// under the content.
			setHeaderTopMargin(-mHeaderHeight - mFooterHeight);
			mFooterImage.setVisibility(View.GONE);
			mFooterProgress.setVisibility(View.VISIBLE);
			mFooterText.setText(R.string.pull_to_refresh_footer_refreshing_label);
			notifyFooterRefresh();
		} else {
			reset();
		}
	}

	/**
	 * Puts the header back off screen and both rows back to their pull state; this is the only
	 * place mRefreshing is cleared.
	 */
	private void reset() {
		mRefreshing = false;
		setHeaderTopMargin(-mHeaderHeight);
		mHeaderImage.setRotation(0);
		mHeaderImage.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderText.setText(R.string.pull_to_refresh_pull_label);
		if (mFooterView != null) {
			mFooterImage.setRotation(0);
			mFooterImage.setVisibility(View.VISIBLE);
			mFooterProgress.setVisibility(View.GONE);
			mFooterText.setText(R.string.pull_to_refresh_footer_pull_label);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		// The header's margin moves every row below it in the LinearLayout, and setLayoutParams
		// requests the new layout.
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		lp.topMargin = topMargin;
		mHeaderView.setLayoutParams(lp);
	}
}
