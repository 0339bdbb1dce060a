/*
 * Extends ListView with pull-to-refresh at the top and pull-to-load at the bottom, both driven
 * from onTouchEvent. Pulling down while the header row is visible grows the header by half the
 * finger's travel; releasing at headerHeight or more calls startRefresh, which keeps the header
 * open until the caller calls stopRefresh. Pulling up at the end is only counted in footerPull,
 * and releasing past the same distance calls startLoadMore, which holds until stopLoadMore. A
 * click on the footer also starts a load.
 */
package com.lanvania.contact.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvania.contact.R;

/**
 * 下拉刷新、上拉加载的列表。自己只加一个头部(xlistview_header)和一个尾部(xlistview_footer)，
 * 所以调用者的第一条数据在 position 1。头部高度为 0 时不可见，下拉时增高；
 * 超过 headerHeight 松手即 onRefresh。尾部只在 setPullLoadEnable(true) 时显示，点击或在底部上拉即 onLoadMore。
 */
public class XListView extends ListView {
	/** 手指移动距离与头部增高的比例 */
	private static final float OFFSET_RADIO = 2f;

	private IXListViewListener mListener;
	private View headerContent;
	private ImageView headerArrow;
	private ProgressBar headerProgress;
	private TextView headerHint;
	private View footerContent;
	private ProgressBar footerProgress;
	private TextView footerHint;
	/** 头部完全显示的高度，也是触发刷新和加载的距离 */
	private int headerHeight;
	/**
	 * -1 means no gesture is tracked; it is reset on UP or CANCEL, so a MOVE that arrives without
	 * a DOWN starts from its own position.
	 */
	private float lastY = -1;
	/** 在底部上拉的距离 */
	private float footerPull = 0;
	/**
	 * Set once a MOVE is taken as a pull, so the matching UP is turned into a cancel for the list.
	 */
	private boolean pulling = false;
	/**
	 * Each stays true from start until the matching stop call, blocking a second refresh or load
	 * in the meantime.
	 */
	private boolean pullRefreshing = false;
	private boolean pullLoading = false;
	private boolean enablePullLoad = false;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// 60 dp in pixels: at density 2 this is 120 px.
		headerHeight = (int) (60 * getResources().getDisplayMetrics().density);

		View header = inflater.inflate(R.layout.xlistview_header, null);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerArrow = (ImageView) header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = (ProgressBar) header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		// Collapse the header before adding it, so the list opens with nothing visible above the
		// first row.
		setHeaderHeight(0);
		// 头部不可选中，点击它不会触发调用者的 onItemClick(position 0)
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, null);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// Hides the footer until the caller turns loading on.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		enablePullLoad = enable;
		// Switching either way also drops a load in progress, so a later stopLoadMore does
		// nothing.
		pullLoading = false;
		footerPull = 0;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		setFooterState(false, false);
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			setHeaderHeight(0);
			setHeaderState(false, false);
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterState(false, false);
		}
	}

	private int getHeaderHeight() {
		// Reads the height last set through the layout params rather than a measured one, so it is
		// current even before the next layout pass.
		return headerContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = headerContent.getLayoutParams();
		// Negative heights clamp to 0, so dragging back up closes the header but never past
		// closed.
		lp.height = height < 0 ? 0 : height;
		headerContent.setLayoutParams(lp);
	}

	private void setHeaderState(boolean ready, boolean loading) {
		headerArrow.setVisibility(loading ? View.GONE : View.VISIBLE);
		headerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		// loading wins over ready: the spinner replaces the arrow and the loading hint shows
		// whatever ready is.
		headerHint.setText(loading ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	private void setFooterState(boolean ready, boolean loading) {
		footerProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
		footerHint.setVisibility(loading ? View.GONE : View.VISIBLE);
		// While loading only the spinner shows; otherwise the hint text is chosen by ready.
		footerHint.setText(ready ? R.string.xlistview_footer_hint_ready : R.string.xlistview_footer_hint_normal);
	}

	private void startRefresh() {
		pullRefreshing = true;
		// Holds the header fully open at headerHeight while the refresh runs, whatever height the
		// finger reached.
		setHeaderHeight(headerHeight);
		setHeaderState(false, true);
		if (mListener != null) {
			mListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// A click or pull while loading is off or already running does nothing, so onLoadMore
		// never runs twice at once.
		if (!enablePullLoad || pullLoading) {
			return;
		}
		pullLoading = true;
		setFooterState(false, true);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Screen coordinates, so the header growing under the finger does not distort dy.
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int h = getHeaderHeight();
			// Pulls only when no refresh is running and the header row is the first visible; h > 0
			// lets an upward move shrink a header already open, dy > 0 starts a new pull. With h =
			// 40 and dy = 30 the header becomes 40 + 15 = 55.
			if (!pullRefreshing && getFirstVisiblePosition() == 0 && (h > 0 || dy > 0)) {
				// 第一行可见时下拉：增高头部
				pulling = true;
				setHeaderHeight((int) (h + dy / OFFSET_RADIO));
				setHeaderState(getHeaderHeight() >= headerHeight, false);
				// Keeps the list pinned at the top so the rows do not scroll while the header
				// grows.
				setSelection(0);
				// Returning true keeps ListView from scrolling on this move.
				return true;
			}
			// getCount includes the header and footer, so the last visible position equal to
			// getCount() - 1 means the footer is on screen.
			if (enablePullLoad && !pullLoading && getLastVisiblePosition() == getCount() - 1
					&& (footerPull > 0 || dy < 0)) {
				// 到底部后上拉
				pulling = true;
				// An upward move has dy < 0, so footerPull grows by half the travel: dy = -60 adds
				// 30; moving back down shrinks it, never below 0.
				footerPull = Math.max(0, footerPull - dy / OFFSET_RADIO);
				setFooterState(footerPull >= headerHeight, false);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// With headerHeight 120, releasing at 120 px or more refreshes; anything shorter
			// closes the header.
			if (!pullRefreshing && getHeaderHeight() > 0) {
				if (getHeaderHeight() >= headerHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
					setHeaderState(false, false);
				}
			}
			if (footerPull > 0) {
				// Decided before footerPull is reset, since the reset also ends the bottom pull.
				boolean load = footerPull >= headerHeight;
				footerPull = 0;
				setFooterState(false, false);
				if (load) {
					startLoadMore();
				}
			}
			if (pulling) {
				pulling = false;
				// 已当作下拉/上拉处理，通知列表取消，避免触发点击
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				// The copy from obtain is pooled and must be recycled once used.
				cancel.recycle();
				return true;
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新、上拉加载的回调
	 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
