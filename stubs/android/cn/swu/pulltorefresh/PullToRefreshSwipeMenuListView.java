// Stand-in for the outside pull-to-refresh list with swipe menus: a plain ListView with a refresh
// header row, a load-more footer, and per row a menu of buttons shown by a drag to the left.
package cn.swu.pulltorefresh;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.swu.swipemenulistview.SwipeMenu;
import cn.swu.swipemenulistview.SwipeMenuCreator;
import cn.swu.swipemenulistview.SwipeMenuItem;

import java.util.List;

/**
 * In the library's list, a drag slides the row's content aside to reveal the menu as the finger
 * moves, and the header grows with the pull. Here the menu is just shown or hidden beside the row
 * when a leftward drag is released, and the header only changes its text.
 */
public class PullToRefreshSwipeMenuListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	public interface OnSwipeListener {
		void onSwipeStart(int position);

		void onSwipeEnd(int position);
	}

	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_SWIPE = 1;
	private static final int TOUCH_PULL = 2;

	private LinearLayout mHeaderContent;
	private TextView mHeaderState;
	private TextView mHeaderTime;
	private TextView mFooterText;
	private boolean mEnablePullRefresh = false;
	private boolean mEnablePullLoad = false;

	private ListAdapter mAdapter;
	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private OnSwipeListener mOnSwipeListener;
	private IXListViewListener mListener;
	// position (in the app's adapter) of the row whose menu is shown, -1 for none
	private int mOpenPosition = -1;

	private int mTouchSlop;
	private int mTouchMode = TOUCH_NONE;
	private int mTouchPosition = -1;
	private boolean mDownAtTop;
	private float mDownX;
	private float mDownY;

	public PullToRefreshSwipeMenuListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		LinearLayout header = new LinearLayout(context);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setOrientation(LinearLayout.VERTICAL);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderState = new TextView(context);
		mHeaderState.setText("下拉刷新");
		mHeaderTime = new TextView(context);
		mHeaderContent.addView(mHeaderState);
		mHeaderContent.addView(mHeaderTime);
		header.addView(mHeaderContent, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mHeaderContent.setVisibility(View.GONE);
		addHeaderView(header, null, false);

		LinearLayout footer = new LinearLayout(context);
		mFooterText = new TextView(context);
		mFooterText.setText("加载更多");
		mFooterText.setGravity(Gravity.CENTER);
		// Load more starts only on a tap of the footer here. The library's list also starts it
		// when the list is pulled up past its end.
		mFooterText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnablePullLoad && mListener != null) {
					mFooterText.setText("正在加载...");
					mListener.onLoadMore();
				}
			}
		});
		footer.addView(mFooterText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mFooterText.setVisibility(View.GONE);
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterText.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText("上次更新: " + time);
	}

	/**
	 * Only resets the header text; the library's stopRefresh also shrinks the header back out of
	 * sight.
	 */
	public void stopRefresh() {
		mHeaderState.setText("下拉刷新");
	}

	public void stopLoadMore() {
		mFooterText.setText("加载更多");
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mMenuCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	public void setOnSwipeListener(OnSwipeListener listener) {
		mOnSwipeListener = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		mOpenPosition = -1;
		if (adapter != null) {
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					mOpenPosition = -1;
				}

				@Override
				public void onInvalidated() {
					mOpenPosition = -1;
				}
			});
		}
		super.setAdapter(adapter == null ? null : new MenuAdapter());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mTouchMode = TOUCH_NONE;
			mTouchPosition = pointToPosition((int) mDownX, (int) mDownY) - getHeaderViewsCount();
			mDownAtTop = getFirstVisiblePosition() == 0
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTouchMode == TOUCH_NONE) {
				if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && isRow(mTouchPosition)) {
					mTouchMode = TOUCH_SWIPE;
					cancelTouch(ev);
					if (mOnSwipeListener != null) {
						mOnSwipeListener.onSwipeStart(mTouchPosition);
					}
				} else if (dy > mTouchSlop && dy > Math.abs(dx) && mDownAtTop && mEnablePullRefresh) {
					mTouchMode = TOUCH_PULL;
					cancelTouch(ev);
					mHeaderState.setText("松开刷新");
				}
			}
			if (mTouchMode != TOUCH_NONE) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean up = ev.getActionMasked() == MotionEvent.ACTION_UP;
			int mode = mTouchMode;
			mTouchMode = TOUCH_NONE;
			if (mode == TOUCH_SWIPE) {
				if (up) {
					showMenu(dx < 0 ? mTouchPosition : -1);
				}
				if (mOnSwipeListener != null) {
					mOnSwipeListener.onSwipeEnd(mTouchPosition);
				}
				return true;
			}
			if (mode == TOUCH_PULL) {
				if (up) {
					mHeaderState.setText("正在刷新...");
					if (mListener != null) {
						mListener.onRefresh();
					}
				} else {
					mHeaderState.setText("下拉刷新");
				}
				return true;
			}
			// a tap on another row (or outside the rows) hides the shown menu
			if (up && mOpenPosition != -1 && mTouchPosition != mOpenPosition) {
				showMenu(-1);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	// ends the list's own handling of this touch (no item click, no scroll)
	private void cancelTouch(MotionEvent ev) {
		MotionEvent cancel = MotionEvent.obtain(ev);
		cancel.setAction(MotionEvent.ACTION_CANCEL);
		super.dispatchTouchEvent(cancel);
		cancel.recycle();
	}

	private boolean isRow(int position) {
		return mAdapter != null && position >= 0 && position < mAdapter.getCount();
	}

	private void showMenu(int position) {
		mOpenPosition = position;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof MenuRow) {
				((MenuRow) child).updateMenu();
			}
		}
	}

	/** A row: the app's row view, then the row's menu (a horizontal LinearLayout of TextView buttons). */
	private class MenuRow extends LinearLayout {
		int position;

		MenuRow(Context context) {
			super(context);
			setOrientation(LinearLayout.HORIZONTAL);
		}

		void updateMenu() {
			if (getChildCount() > 1) {
				getChildAt(1).setVisibility(position == mOpenPosition ? View.VISIBLE : View.GONE);
			}
		}
	}

	/** Wraps the app's adapter: same items and view types, each row with its menu beside it. */
	private class MenuAdapter implements ListAdapter {

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View old = row != null ? row.getChildAt(0) : null;
			View content = mAdapter.getView(position, old, parent);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			if (row == null) {
				row = new MenuRow(getContext());
				row.addView(content, lp);
			} else if (content != old) {
				row.removeViewAt(0);
				row.addView(content, 0, lp);
			}
			while (row.getChildCount() > 1) {
				row.removeViewAt(1);
			}
			row.position = position;
			row.addView(createMenuView(position), new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
			row.updateMenu();
			return row;
		}

		private View createMenuView(final int position) {
			final SwipeMenu menu = new SwipeMenu(mAdapter.getItemViewType(position));
			if (mMenuCreator != null) {
				mMenuCreator.create(menu);
			}
			LinearLayout menuView = new LinearLayout(getContext());
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			List<SwipeMenuItem> items = menu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				final int index = i;
				TextView button = new TextView(getContext());
				button.setGravity(Gravity.CENTER);
				button.setText(item.getTitle());
				button.setTextColor(item.getTitleColor());
				button.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				button.setBackground(item.getBackground());
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showMenu(-1);
						if (mOnMenuItemClickListener != null) {
							mOnMenuItemClickListener.onMenuItemClick(position, menu, index);
						}
					}
				});
				menuView.addView(button, new LinearLayout.LayoutParams(item.getWidth(),
						LinearLayout.LayoutParams.MATCH_PARENT));
			}
			return menuView;
		}
	}
}
