// Stand-in for the outside share service's share content (title, content, image, link, target).
package cn.sharesdk.onekeyshare;

public class ShareSdkItem {
	String title;
	String content;
	String imgUrl;
	String linkUrl;
	String platform;

	public static ShareSdkItem getInstance() {
		return new ShareSdkItem();
	}

	public ShareSdkItem setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem setContent(String content) {
		this.content = content;
		return this;
	}

	public ShareSdkItem setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
		return this;
	}

	public ShareSdkItem setPlatform(String platform) {
		this.platform = platform;
		return this;
	}
}
