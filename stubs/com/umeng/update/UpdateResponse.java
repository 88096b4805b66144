// Stand-in for the Umeng update SDK, which can't be had here: the latest version the server gave.
package com.umeng.update;

public class UpdateResponse {
	public int versionCode;
	public String version;
	public String updateLog;
	public String path;
}
