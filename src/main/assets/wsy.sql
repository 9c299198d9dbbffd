-- Local store schema. DBAdapter.open runs these statements (read from this asset) so the
-- tables exist even before the start screen has copied wsy.db; wsy.db is built from this file.
-- Text columns default to '', numbers to 0.

CREATE TABLE IF NOT EXISTS tb_news (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER DEFAULT 0,
	targetIdx INTEGER DEFAULT 0,
	fileType INTEGER DEFAULT 0,
	msgCount INTEGER DEFAULT 0,
	isGroup INTEGER DEFAULT 0,
	name TEXT DEFAULT '',
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	onTop INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tb_msg_friend (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER DEFAULT 0,
	msgIdx INTEGER DEFAULT 0,
	fileType INTEGER DEFAULT 0,
	senderIdx INTEGER DEFAULT 0,
	receiverIdx INTEGER DEFAULT 0,
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	localPath TEXT DEFAULT '',
	played INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tb_msg_group (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER DEFAULT 0,
	msgIdx INTEGER DEFAULT 0,
	fileType INTEGER DEFAULT 0,
	senderIdx INTEGER DEFAULT 0,
	senderName TEXT DEFAULT '',
	groupIdx INTEGER DEFAULT 0,
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	localPath TEXT DEFAULT '',
	played INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tb_msg_platform (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER DEFAULT 0,
	msgIdx INTEGER DEFAULT 0,
	fileType INTEGER DEFAULT 0,
	senderIdx INTEGER DEFAULT 0,
	content TEXT DEFAULT '',
	extra TEXT DEFAULT '',
	msgDate TEXT DEFAULT '',
	localPath TEXT DEFAULT '',
	played INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tb_msg_platform_news (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER DEFAULT 0,
	newsIdx INTEGER DEFAULT 0,
	subIdx INTEGER DEFAULT 0,
	mainFlag INTEGER DEFAULT 0,
	linkFlag INTEGER DEFAULT 0,
	title TEXT DEFAULT '',
	content TEXT DEFAULT '',
	imagePath TEXT DEFAULT '',
	linkPath TEXT DEFAULT '',
	makeName TEXT DEFAULT '',
	makeDate TEXT DEFAULT '',
	parentIdx INTEGER DEFAULT 0
);

CREATE TABLE IF NOT EXISTS tb_user (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER DEFAULT 0,
	userName TEXT DEFAULT '',
	userPhone TEXT DEFAULT '',
	userPassword TEXT DEFAULT '',
	userSign TEXT DEFAULT '',
	userToken TEXT DEFAULT '',
	userCode TEXT DEFAULT '',
	noFriendIdx TEXT DEFAULT '',
	userAddress TEXT DEFAULT '',
	security INTEGER DEFAULT 0,
	weixin TEXT DEFAULT '',
	weixinQR TEXT DEFAULT '',
	third_userIdx INTEGER DEFAULT 0,
	third_weixin_openid TEXT DEFAULT ''
);

CREATE TABLE IF NOT EXISTS tb_user_open_log (
	Idx INTEGER PRIMARY KEY AUTOINCREMENT,
	userIdx INTEGER DEFAULT 0,
	friendIdx INTEGER DEFAULT 0
);
