// Stand-in for the outside share service's WechatMoments share target: only its name is used.
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";
}
