// Stand-in for NVIDIA's APK file helper, which can't be had here: one instance that keeps the
// context it is given.
package com.nvidia.devtech;

import android.content.Context;

public class NvAPKFileHelper {
	private static final NvAPKFileHelper sInstance = new NvAPKFileHelper();
	private Context mContext;

	public static NvAPKFileHelper getInstance() {
		return sInstance;
	}

	public void setContext(Context context) {
		mContext = context;
	}
}
