// Stand-in for the outside swipe-menu list's menu of one row: its view type and its buttons.
package cn.swu.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
	private int mViewType;
	private List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public SwipeMenu(int viewType) {
		mViewType = viewType;
	}

	public int getViewType() {
		return mViewType;
	}

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	public List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
