package com.solrebex.modl;

/**
 * One app of the server's list, filled by Gson in JsonUtil.
 */
public class AppModl {
	private String app;// 包名
	private String name;
	private String logo;
	private String size;
	private String sl;// 下载次数
	private String v;// 版本
	private String bz;// 介绍
	private String level;
	private String url;

	public String getApp() {
		return app;
	}

	public String getName() {
		return name;
	}

	public String getLogo() {
		return logo;
	}

	public String getSize() {
		return size;
	}

	public String getSl() {
		return sl;
	}

	public String getV() {
		return v;
	}

	public String getBz() {
		return bz;
	}

	public String getLevel() {
		return level;
	}

	public String getUrl() {
		return url;
	}
}
