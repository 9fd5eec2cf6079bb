/*
 * Adds a pull-down refresh header to a ListView and drives the header's top padding from touch
 * moves. init measures the header and hides it with a negative top padding equal to its height.
 * onTouchEvent moves a four-state machine (DONE, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING),
 * and changeHeaderViewByState redraws the header for each state. Releasing in RELEASE_TO_REFRESH
 * fires the listener and leaves the header open. The owner must then call onRefreshComplete,
 * because while the state is REFRESHING moves are ignored and no new pull can start.
 */
package com.lorsanex.vdisk.view;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanex.vdisk.R;

/**
 * ListView with a pull-down refresh header. The header is a real header view at position 0, so
 * data rows start at position 1. Pulling it fully open and releasing calls
 * OnRefreshListener.onRefresh(); onRefreshComplete() closes it again.
 */
public class PullToRefreshListView extends ListView {

	/**
	 * Called on the UI thread from the touch handler, once for each release made after a pull past
	 * the full header height.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * Header states: DONE is hidden, and REFRESHING stays open until onRefreshComplete.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	// The header opens by a third of the finger's travel.
	private static final int RATIO = 3;

	private View headView;
	private ImageView arrowImageView;
	private View progressBar;
	private TextView tipsTextView;
	private TextView lastUpdatedTextView;
	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	/**
	 * Measured natural height of the header; the hidden padding (minus this) and the pull distance
	 * needed to arm a refresh both use it.
	 */
	private int headContentHeight;
	/**
	 * Y of the touch where the current pull began, in the list's own coordinates.
	 */
	private int startY;
	// True once the start of a pull has been recorded for the current gesture
	private boolean isRecorded;
	// True when going back from "release" to "pull", so the arrow turns back
	private boolean isBack;
	private int state;

	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = inflater.inflate(R.layout.pull_to_refresh_header, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = headView.findViewById(R.id.head_progressBar);
		tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		// A top padding of minus the height pushes the whole header above the list's top edge, so
		// it takes no visible room until pulled.
		headView.setPadding(0, -headContentHeight, 0, 0);
		headView.invalidate();
		// Added as a non-selectable header, so it takes position 0 and cannot be selected.
		addHeaderView(headView, null, false);

		// Turns the arrow half a turn around its centre when a pull passes the full height;
		// fillAfter keeps it turned until cleared.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		state = DONE;
	}

	/**
	 * Watches every event for pull gestures but always hands it on to ListView, so scrolling and
	 * row clicks keep working.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A pull can only begin while the first row, the header, is visible; isRecorded keeps
			// a later down in the same gesture from moving the start.
			if (getFirstVisiblePosition() == 0 && !isRecorded) {
				isRecorded = true;
				startY = (int) event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Released too early: the header snaps closed without a refresh.
			if (state == PULL_TO_REFRESH) {
				state = DONE;
				changeHeaderViewByState();
			} else if (state == RELEASE_TO_REFRESH) {
				state = REFRESHING;
				changeHeaderViewByState();
				onRefresh();
			}
			// Reset on every release, so the next gesture records a fresh start point.
			isRecorded = false;
			isBack = false;
			break;

		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			// The down event may have gone to a row, so a pull can also start here.
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = tempY;
			}
			if (state != REFRESHING && isRecorded) {
				// A third of the finger's travel; for example a 240 px drag with a 60 px header
				// gives 80, which is enough to arm the refresh.
				int distance = (tempY - startY) / RATIO;

				if (state == RELEASE_TO_REFRESH) {
					// Pins the list to the top while the header is open, so the drag resizes the
					// header instead of scrolling rows.
					setSelection(0);
					if (distance <= 0) {
						state = DONE;
						changeHeaderViewByState();
					} else if (distance < headContentHeight) {
						state = PULL_TO_REFRESH;
						isBack = true;
						changeHeaderViewByState();
					}
				} else if (state == PULL_TO_REFRESH) {
					setSelection(0);
					if (distance <= 0) {
						state = DONE;
						changeHeaderViewByState();
					} else if (distance >= headContentHeight) {
						state = RELEASE_TO_REFRESH;
						changeHeaderViewByState();
					}
				} else if (state == DONE && distance > 0) {
					state = PULL_TO_REFRESH;
					changeHeaderViewByState();
				}

				if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
					// Top padding follows the pull: with a 60 px header, distance 20 gives -40 (a
					// third showing) and distance 90 gives 30, stretching past the header's own
					// height.
					headView.setPadding(0, distance - headContentHeight, 0, 0);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Redraws the header for the current state, so callers set state first.
	 */
	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("松开刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			// Clearing drops the turned pose kept by fillAfter, so the arrow points back down
			// unless the reverse turn plays.
			arrowImageView.clearAnimation();
			if (isBack) {
				// Consumed here, so a later entry into PULL_TO_REFRESH from DONE does not replay
				// the turn.
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			break;
		case REFRESHING:
			// Zero padding shows the header at its natural height, however far it was pulled.
			headView.setPadding(0, 0, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText("正在刷新...");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		case DONE:
			// Hides the header again, both at rest and after a refresh.
			headView.setPadding(0, -headContentHeight, 0, 0);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText("下拉刷新");
			lastUpdatedTextView.setVisibility(View.VISIBLE);
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * Closes the header after a refresh and stamps the "last updated" time.
	 */
	public void onRefreshComplete() {
		// State must leave REFRESHING before touches can start another pull; the stamp has minute
		// precision in the default locale.
		state = DONE;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		lastUpdatedTextView.setText("最近更新:" + format.format(new Date()));
		changeHeaderViewByState();
	}

	/**
	 * With no listener set, a release still opens the header, and only onRefreshComplete closes
	 * it.
	 */
	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	/**
	 * Measures the header before layout, so its height is known for hiding it.
	 */
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		// An inflated view with no parent has no layout params, so full width and wrap-content
		// height are assumed.
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		// A fixed layout height is used as is; otherwise the content decides the height with no
		// limit.
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
