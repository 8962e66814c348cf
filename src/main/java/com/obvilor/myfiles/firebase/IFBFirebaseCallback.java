package com.obvilor.myfiles.firebase;

import java.util.HashMap;

/**
 * Receives actions keyed by node name, each mapping child keys to string values.
 */
public interface IFBFirebaseCallback {
	
	/**
	 * @desc FBFirebase getActionInfo callback.
	 * @param infos all info.
	 */
	public void callbackActions(HashMap<String, HashMap<String, String>> infos);

}//IFBFirebaseCallback
