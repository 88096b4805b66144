package com.solrebex.modl;

/**
 * One news row of the server's lists, filled by Gson in JsonUtil.
 */
public class NewsModl {
	private String id;
	private String pic;
	private String name;
	private String sm;// 摘要
	private String time;

	public String getId() {
		return id;
	}

	public String getPic() {
		return pic;
	}

	public String getName() {
		return name;
	}

	public String getSm() {
		return sm;
	}

	public String getTime() {
		return time;
	}
}
