// Stand-in for the outside share service's second share content form (text, comment, files, urls, target).
package cn.sharesdk.onekeyshare;

public class ShareSdkItem1 {
	String title;
	String comment;
	String text;
	String imagePath;
	String filePath;
	String imgUrl;
	String url;
	String platform;
	String siteUrl;

	public static ShareSdkItem1 getInstance() {
		return new ShareSdkItem1();
	}

	public ShareSdkItem1 setTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareSdkItem1 setComment(String comment) {
		this.comment = comment;
		return this;
	}

	public ShareSdkItem1 setText(String text) {
		this.text = text;
		return this;
	}

	public ShareSdkItem1 setImagePath(String imagePath) {
		this.imagePath = imagePath;
		return this;
	}

	public ShareSdkItem1 setFilePath(String filePath) {
		this.filePath = filePath;
		return this;
	}

	public ShareSdkItem1 setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
		return this;
	}

	public ShareSdkItem1 setUrl(String url) {
		this.url = url;
		return this;
	}

	public ShareSdkItem1 setPlatform(String platform) {
		this.platform = platform;
		return this;
	}

	public ShareSdkItem1 setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
		return this;
	}
}
