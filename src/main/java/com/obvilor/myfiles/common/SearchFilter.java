/*
 * Decides which files match a search, reading the static Utils flags isSearchByType and
 * isCaseSensitive. In type mode the key is a comma-separated list of extensions kept in a map.
 * Otherwise the file name must contain the key as a substring, with both sides lower-cased when
 * case is ignored.
 */
package com.obvilor.myfiles.common;

import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;

public class SearchFilter implements FileFilter {

	private HashMap<String, String> Extensions = new HashMap<String, String>();
	private String strKeyWord;
	private String strNormalKeyWord;
	
	public SearchFilter(String key) {
		Extensions.clear();
		
		if (Utils.isSearchByType) {
			// Example: the key "jpg,PNG" with case ignored stores "jpg" and "png"; text after a
			// comma is not trimmed.
			String[] strs = key.split(",");
			if (strs!=null) {
				final int len = strs.length;
				for (int i=0; i<len; i++) {
					final String ext = (Utils.isCaseSensitive)? strs[i] : strs[i].toLowerCase();
					Extensions.put(ext, ext);
				}//for
			}//if
		}//if

		strKeyWord = (Utils.isCaseSensitive)? key : key.toLowerCase();
		strNormalKeyWord = key;
	}//ctor

	public String getKeyWord() {
		return strNormalKeyWord;
	}//getKeyWord.
	
	private boolean nameaccept(String name) {
		return name.contains(strKeyWord);
	}//nameaccept.
	
	private boolean exteaccept(String fileext) {
		return Extensions.containsKey(fileext);
	}//exteaccept.
	
	@Override
	public boolean accept(File file) {
		boolean res = false;
		
		// Null or nonexistent files never match.
		if (file!=null && file.exists()) {
			final String filename = file.getName();
			res = (Utils.isSearchByType)? (
					(Utils.isCaseSensitive)? exteaccept(Utils.getNormalExtension(filename))
					: exteaccept(Utils.getExtension(filename))
					) : (
					(Utils.isCaseSensitive)? nameaccept(filename): nameaccept(filename.toLowerCase())
					);
		}//if
		
		return res;
	}//accept.
	
}//class SearchFilter
