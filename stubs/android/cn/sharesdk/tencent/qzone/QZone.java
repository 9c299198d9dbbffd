// Stand-in for the outside share service's QZone share target: only its name is used.
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";
}
