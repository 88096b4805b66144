/*
 * Lists the installed packages from the PackageManager; flag 0 asks for no extra detail.
 */
package com.solrebex.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.List;

public class PakageInfoService {
	/** 已安装的应用 */
	public static List<PackageInfo> getAllApps(Context context) {
		return context.getPackageManager().getInstalledPackages(0);
	}
}
