/*
 * Running totals of byte size, file count and folder count; reset sets each back to zero.
 */
package com.obvilor.myfiles.common;

public class DetailsItem {
	public long size;
	public int file;
	public int folder;
	
	public void reset() {
		size = 0;
		file = 0;
		folder = 0;
	}//reset.
}//DetailsItem
