/*
 * Wraps a content view, built by the subclass, between a header and a footer whose heights start
 * at 0 and grow while the user drags past the top or bottom of the content. onInterceptTouchEvent
 * takes over a vertical drag once it passes the touch slop in a direction the content can't
 * scroll. onTouchEvent then resizes the header or footer by one pixel per 2.5 pixels of finger
 * travel. On release, one that reached its full height enters the refreshing or loading state and
 * notifies the listener; otherwise both collapse. onTouchEvent ignores drags while either state is
 * on, until the matching complete method clears it.
 */
package com.bravirel.assembly.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravirel.assemblyl.R;

/**
 * 下拉刷新、上拉加载的容器: a header, the refreshable view and a footer in a vertical
 * LinearLayout. A pull grows the header (or footer); released past its full height it starts the
 * refresh (or load) and calls the listener until onPullDownRefreshComplete (onPullUpRefreshComplete).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Each start calls one of these once; the receiver must later call onPullDownRefreshComplete
     * or onPullUpRefreshComplete, or the widget stays busy and ignores drags.
     */
    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
    }

    /** 阻尼系数: the finger moves this much farther than the header grows */
    private static final float OFFSET_RADIO = 2.5f;

    /**
     * Built once in the constructor by createRefreshableView and added as the middle child.
     */
    protected T mRefreshableView;
    private View mHeaderLayout;
    private View mFooterLayout;
    private TextView mHeaderHint;
    private TextView mHeaderTime;
    private ProgressBar mHeaderProgress;
    private View mHeaderArrow;
    private TextView mFooterHint;
    private ProgressBar mFooterProgress;
    /**
     * Full header height in pixels, 60 dp rounded; at density 2.0 it is 120 px. Reaching it marks
     * a pull as ready, and a refresh holds the header at exactly this height.
     */
    private int mHeaderHeight;
    /**
     * Full footer height, 50 dp rounded; it is the ready threshold and the height held while
     * loading.
     */
    private int mFooterHeight;
    private int mTouchSlop;
    /**
     * Last touch Y in this view's coordinates. The intercept sets it only on DOWN, so its delta is
     * the whole drag; onTouchEvent advances it on each MOVE, so its deltas are per event.
     */
    private float mLastMotionY = -1;
    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    /**
     * Lets a list scroll that comes to rest at the bottom start loading without any pull; only
     * AbsListView content gets the scroll listener that reads it.
     */
    private boolean mScrollLoadEnabled = false;
    /**
     * Busy flags: while either is true onTouchEvent returns false and the intercept skips MOVE
     * handling. Only the matching complete method clears each one.
     */
    private boolean mIsRefreshing = false;
    private boolean mIsLoading = false;
    /**
     * The intercept's answer: set by a MOVE past the slop, cleared on DOWN, UP and CANCEL.
     */
    private boolean mIsHandledTouchEvent = false;
    private OnRefreshListener<T> mRefreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    /**
     * Order matters: the content must exist before addView, and the header, content and footer are
     * added as children 0, 1 and 2 so the vertical layout stacks them. createRefreshableView runs
     * from this super constructor, before a subclass's own field initializers, so an override must
     * not rely on them.
     */
    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: density 1.5 gives 90.5, which
        // becomes 90.
        mHeaderHeight = (int) (60 * density + 0.5f);
        mFooterHeight = (int) (50 * density + 0.5f);

        LayoutInflater inflater = LayoutInflater.from(context);
        // The parent is passed only to build layout params; attachToRoot false leaves attaching to
        // the addView calls below.
        mHeaderLayout = inflater.inflate(R.layout.pull_refresh_refresh_header, this, false);
        mHeaderHint = (TextView) mHeaderLayout.findViewById(R.id.pull_to_refresh_header_hint_textview);
        mHeaderTime = (TextView) mHeaderLayout.findViewById(R.id.pull_to_refresh_header_time);
        mHeaderProgress = (ProgressBar) mHeaderLayout.findViewById(R.id.pull_to_refresh_header_progressbar);
        mHeaderArrow = mHeaderLayout.findViewById(R.id.pull_to_refresh_header_arrow);
        mFooterLayout = inflater.inflate(R.layout.pull_refresh_load_footer, this, false);
        mFooterHint = (TextView) mFooterLayout.findViewById(R.id.pull_to_load_footer_hint_textview);
        mFooterProgress = (ProgressBar) mFooterLayout.findViewById(R.id.pull_to_load_footer_progressbar);

        mRefreshableView = createRefreshableView(context, attrs);
        // Header and footer start at height 0, so they are hidden; the content's height 0 with
        // weight 1 gives it all the remaining space.
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

        // setOnScrollListener holds one listener, so a caller that later sets its own on the list
        // replaces this one and scroll loading stops.
        if (mRefreshableView instanceof AbsListView) {
            ((AbsListView) mRefreshableView).setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // startLoading's own busy check keeps repeated idle events from starting a
                    // second load.
                    if (mScrollLoadEnabled && scrollState == SCROLL_STATE_IDLE && isReadyForPullUp()) {
                        startLoading();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                }
            });
        }
    }

    /**
     * 创建可以刷新的 View
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    /**
     * Sets the header's time label; the refresh cycle itself never changes it.
     */
    public void setLastUpdatedLabel(CharSequence label) {
        mHeaderTime.setText(label);
    }

    /**
     * Clears the busy flag, puts back the arrow and normal hint, and collapses the header, after
     * which drags resize again.
     */
    public void onPullDownRefreshComplete() {
        mIsRefreshing = false;
        mHeaderProgress.setVisibility(View.INVISIBLE);
        mHeaderArrow.setVisibility(View.VISIBLE);
        mHeaderHint.setText(R.string.pull_to_refresh_header_hint_normal);
        setHeight(mHeaderLayout, 0);
    }

    /**
     * Ends a load; the footer progress bar goes GONE, while the header's goes only INVISIBLE.
     */
    public void onPullUpRefreshComplete() {
        mIsLoading = false;
        mFooterProgress.setVisibility(View.GONE);
        mFooterHint.setText(R.string.pull_to_refresh_header_hint_normal2);
        setHeight(mFooterLayout, 0);
    }

    /**
     * Only a MOVE whose total distance from the down point is over the slop changes the answer:
     * with a 16 px slop, a 20 px drag down on a list already at its top, with pull refresh on,
     * returns true.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionY = ev.getY();
            mIsHandledTouchEvent = false;
        } else if (action == MotionEvent.ACTION_MOVE && !mIsRefreshing && !mIsLoading) {
            float deltaY = ev.getY() - mLastMotionY;
            if (Math.abs(deltaY) > mTouchSlop) {
                // Downward needs pull refresh enabled and content at its top; upward needs pull
                // load enabled and content at its bottom.
                mIsHandledTouchEvent = (deltaY > 0 && mPullRefreshEnabled && isReadyForPullDown())
                        || (deltaY < 0 && mPullLoadEnabled && isReadyForPullUp());
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsHandledTouchEvent = false;
        }
        return mIsHandledTouchEvent;
    }

    /**
     * Returning false on DOWN leaves the gesture with the content unless the intercept takes it
     * later.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mIsRefreshing || mIsLoading) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = ev.getY();
                return false;
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getY() - mLastMotionY;
                mLastMotionY = ev.getY();
                int header = mHeaderLayout.getLayoutParams().height;
                int footer = mFooterLayout.getLayoutParams().height;
                // An open header keeps priority, so dragging back up shrinks it instead of opening
                // the footer. Opening it fresh needs a downward move, a closed footer and content
                // at its top.
                if (header > 0 || (deltaY > 0 && footer == 0 && mPullRefreshEnabled && isReadyForPullDown())) {
                    // Travel is divided by 2.5 and truncated: a 25 px move grows the header 10 px,
                    // a 2 px move grows it 0. max stops it going below 0.
                    header = Math.max(0, header + (int) (deltaY / OFFSET_RADIO));
                    setHeight(mHeaderLayout, header);
                    mHeaderHint.setText(header >= mHeaderHeight
                            ? R.string.pull_to_refresh_header_hint_ready
                            : R.string.pull_to_refresh_header_hint_normal);
                    return true;
                }
                if (footer > 0 || (deltaY < 0 && mPullLoadEnabled && isReadyForPullUp())) {
                    // deltaY is negative when pulling up, so subtracting grows the footer: a move
                    // of -25 px adds 10 px.
                    footer = Math.max(0, footer - (int) (deltaY / OFFSET_RADIO));
                    setHeight(mFooterLayout, footer);
                    mFooterHint.setText(footer >= mFooterHeight
                            ? R.string.pull_to_refresh_footer_hint_ready
                            : R.string.pull_to_refresh_header_hint_normal2);
                    return true;
                }
                return false;
            // The header is checked first. A ready header refreshes, otherwise a ready footer
            // loads, otherwise both collapse. Whichever starts stays open at its full height.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsHandledTouchEvent = false;
                if (mHeaderLayout.getLayoutParams().height >= mHeaderHeight) {
                    startRefreshing();
                } else if (mFooterLayout.getLayoutParams().height >= mFooterHeight) {
                    startLoading();
                } else {
                    setHeight(mHeaderLayout, 0);
                    setHeight(mFooterLayout, 0);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Snaps the header to exactly its full height even if it was pulled farther, then swaps arrow
     * for progress and notifies. Its only caller, onTouchEvent, has already returned early when
     * busy.
     */
    private void startRefreshing() {
        mIsRefreshing = true;
        setHeight(mHeaderLayout, mHeaderHeight);
        mHeaderArrow.setVisibility(View.INVISIBLE);
        mHeaderProgress.setVisibility(View.VISIBLE);
        mHeaderHint.setText(R.string.pull_to_refresh_header_hint_loading);
        if (mRefreshListener != null) {
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    private void startLoading() {
        // Needed because the scroll listener calls this without the busy check onTouchEvent makes.
        if (mIsLoading) {
            return;
        }
        mIsLoading = true;
        setHeight(mFooterLayout, mFooterHeight);
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterHint.setText(R.string.pull_to_refresh_header_hint_loading);
        if (mRefreshListener != null) {
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    /**
     * Reapplying the params makes a new layout pass run; the view must already have params, which
     * the constructor's addView gives it.
     */
    private void setHeight(View view, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.height = height;
        view.setLayoutParams(lp);
    }

    /**
     * 列表已在顶部: empty, or the first row fully shown
     */
    protected boolean isReadyForPullDown() {
        // Any other view counts as at its top when its scrollY is 0.
        if (!(mRefreshableView instanceof AbsListView)) {
            return mRefreshableView.getScrollY() == 0;
        }
        AbsListView list = (AbsListView) mRefreshableView;
        Adapter adapter = list.getAdapter();
        // An empty list, or one with no child views laid out yet, counts as both at its top and at
        // its bottom, so pulls work on it.
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        // Position 0 must be the first child, and its top must not be cut by the top padding.
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    /**
     * 列表已在底部: empty, or the last row fully shown
     */
    protected boolean isReadyForPullUp() {
        // Non-list content can never be pulled up or load on scroll.
        if (!(mRefreshableView instanceof AbsListView)) {
            return false;
        }
        AbsListView list = (AbsListView) mRefreshableView;
        Adapter adapter = list.getAdapter();
        if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
            return true;
        }
        int last = list.getChildCount() - 1;
        // The adapter's last item must be visible and end inside the padded height: with height
        // 800 and no padding, a bottom of 800 passes and 801 fails.
        return list.getLastVisiblePosition() == adapter.getCount() - 1
                && list.getChildAt(last).getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
