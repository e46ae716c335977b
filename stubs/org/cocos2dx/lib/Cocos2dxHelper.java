// Stand-in for the Cocos2d-x engine's org.cocos2dx.lib.Cocos2dxHelper: only getActivity().
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
	public static Activity getActivity() {
		return (Activity) Cocos2dxActivity.getContext();
	}
}
