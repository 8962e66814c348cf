/*
 * Tracks a fixed path with a state and a result code. Both start as INVAL unless the
 * three-argument constructor supplies them, and only the change methods alter them afterwards.
 */
package com.obvilor.myfiles.common;

public class PathItem extends BaseItem {

	private String _path;
	private int _state = BaseItem.INVAL;
	private int _result = BaseItem.INVAL;
	
	public PathItem(String path) {
		_path = path;
	}//ctor.
	
	public PathItem(String path, int state, int result) {
		_path = path;
		_state = state;
		_result = result;
	}//ctor.
	
	public void changeState(int nstate) {
		_state = nstate;
	}//changeState.

	public void changeResult(int nresult) {
		_result = nresult;
	}//changeResult.

	public String getPath() {
		return _path;
	}//getPath.

	public int getState() {
		return _state;
	}//getState.

	public int getResult() {
		return _result;
	}//getResult.
	
}//class PathItem
