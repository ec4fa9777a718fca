/*
 * Activity that stores itself in the static instance during onCreate; FileUtil.installApk starts
 * the installer intent from it.
 */
package com.lanrovex.zhy;

import android.app.Activity;
import android.os.Bundle;

public class ZuiHYProject extends Activity {
	public static ZuiHYProject instance;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
	}
}
