// Stand-in for the Umeng update SDK, which can't be had here: the listener the app implements.
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus: 0 a newer version, 1 none, 3 the server can't be reached. */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
