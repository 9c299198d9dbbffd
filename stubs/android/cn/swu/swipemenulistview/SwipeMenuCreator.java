// Stand-in for the outside swipe-menu list's menu builder: fills the menu of a row.
package cn.swu.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
