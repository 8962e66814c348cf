/*
 * Base record with a long id that stays INVAL, minus one, until assigned.
 */
package com.obvilor.myfiles.common;

public class BaseItem {

	public long _id;
	static final int INVAL = -1;
	
	public BaseItem() {
		_id = INVAL;
	}//ctor

	public BaseItem(BaseItem other) {
		_id = other._id;
	}//ctor
	
}//class BaseItem
