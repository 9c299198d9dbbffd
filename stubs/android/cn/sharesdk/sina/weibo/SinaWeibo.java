// Stand-in for the outside share service's SinaWeibo share target: only its name is used.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";
}
