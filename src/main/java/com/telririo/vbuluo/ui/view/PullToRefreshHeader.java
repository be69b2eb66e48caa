package com.telririo.vbuluo.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The header-only PullToRefreshView: pulling down refreshes; it has no footer, so pulling up
 * does nothing and the footer listener is never called.
 */
public class PullToRefreshHeader extends PullToRefreshView {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshHeader view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshHeader view);
	}

	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public PullToRefreshHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mOnHeaderRefreshListener = listener;
	}

	/** Accepted for the callers' sake; without a footer it is never called. */
	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
	}

	@Override
	public void addBottomWidget() {
	}

	@Override
	protected void notifyHeaderRefresh() {
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}
}
