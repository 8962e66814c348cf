/*
 * Reads the node named by FIREBASE_ACTIONS once from a Firebase database and passes it to the
 * registered callback as a two-level map. Each child key maps to a map of its own children's keys
 * to their values converted to strings. The callback field is read only when the data arrives, so
 * setCallback must run before then for the result to be delivered. After delivery the reference
 * calls unauth.
 */
package com.obvilor.myfiles.firebase;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import java.util.HashMap;

public class FBFirebaseWrapper {

	private static final String FIREBASE_URL = "https://demo-project.example/";
	
	private static final String FIREBASE_ACTIONS = "mbld";
	
	private Firebase mFirebaseRef;
	
	private IFBFirebaseCallback fbFirebaseCallback = null;
	
	public FBFirebaseWrapper() {
		mFirebaseRef = new Firebase(FIREBASE_URL);
	}
	
	public void setCallback(IFBFirebaseCallback fbcallback) {
		fbFirebaseCallback = fbcallback;
	}
	
	public void getActionInfo() {
		mFirebaseRef.child(FIREBASE_ACTIONS).addListenerForSingleValueEvent(new ValueEventListener() {
			
			@Override
			public void onDataChange(DataSnapshot snapshot) {
				// An empty or absent node gives a null value, so neither the callback nor unauth
				// runs.
				if (snapshot.getValue()!=null) {
					HashMap<String, HashMap<String, String>> allmap = new HashMap<String, HashMap<String, String>>();
					
					for (DataSnapshot child : snapshot.getChildren()) {
						String key = child.getKey();
						HashMap<String, String> map = new HashMap<String, String>();
						for (DataSnapshot children : child.getChildren()) {
							String tkey = children.getKey();
							String tval = children.getValue().toString();
							map.put(tkey, tval);
						}//for
						
						allmap.put(key, map);
					}//for

					if (fbFirebaseCallback!=null) {
						fbFirebaseCallback.callbackActions(allmap);
					}//if

					mFirebaseRef.unauth();
				}//if
			}
			
			@Override
			public void onCancelled(FirebaseError error) {
				
			}
		});
    }//getActionInfo.

}//class FBFirebaseWrapper
