// Stand-in for the outside share service's Wechat share target: only its name is used.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";
}
