/*
 * Collects shared constants: action strings in the app's package namespace, paging sizes, a
 * database file name and a key prefix. DB_NAME and ASSETS_NAME are static but not final, so an
 * assignment anywhere changes them for every reader.
 */
package com.elvorio.yunlong.items;

public class Macro {
	public static final String ALIAS_PREFIX = "wsy_";
	public static final String KEY_WSY_GETUI_CID = "wsy_getui_cid";

	/**
	 * Each action string is the package name plus ".action." and a suffix, and AccountLogout alone
	 * adds a further "account" segment; values must stay distinct for callers to tell them apart.
	 */
	public static final String FinishActivity = "com.elvorio.yunlong.action.FinishActivity";
	public static final String NewPingtaiMessage = "com.elvorio.yunlong.action.NewPingtaiMessage";
	public static final String ShowPingtai = "com.elvorio.yunlong.action.ShowPingtai";
	public static final String NewChatMessage = "com.elvorio.yunlong.action.NewChatMessage";
	public static final String RedrawChatMessage = "com.elvorio.yunlong.action.RedrawChatMessage";
	public static final String RedrawMessageCount = "com.elvorio.yunlong.action.RedrawMessageCount";
	public static final String RedrawPingtaiMessageCount = "com.elvorio.yunlong.action.RedrawPingtaiMessageCount";
	public static final String AccountLogout = "com.elvorio.yunlong.action.account.logout";
	public static final String ShowTabbar = "com.elvorio.yunlong.action.ShowTabbar";
	public static final String ForceLogout = "com.elvorio.yunlong.action.ForceLogout";
	public static final String LoginSuccess = "com.elvorio.yunlong.action.LoginSuccess";
	public static final String ChatSettingClose = "com.elvorio.yunlong.action.ChatSettingClose";
	public static final String ChangeGroupInfo = "com.elvorio.yunlong.action.ChangeGroupInfo";
	public static final String GroupListRefresh = "com.elvorio.yunlong.action.GroupListRefresh";
	public static final String ReloadContacts = "com.elvorio.yunlong.action.ReloadContacts";
	public static final int PAGE_FIRST_SIZE = 6;
	public static final int PAGE_SIZE = 20;
	/**
	 * DB_NAME and ASSETS_NAME both hold wsy.db but are separate fields, so reassigning one leaves
	 * the other unchanged.
	 */
	public static String DB_NAME = "wsy.db";
	public static String ASSETS_NAME = "wsy.db";
	/**
	 * The two notice texts are private and cannot be read from other classes.
	 */
	private static String NOTICE_WAIT = "正在加载";
	private static String NOTICE_DATABASE_ERROR = "数据库错误。";
}
