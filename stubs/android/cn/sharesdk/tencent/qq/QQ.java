// Stand-in for the outside share service's QQ share target: only its name is used.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = "QQ";
}
