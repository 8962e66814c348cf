/*
 * Each sort test builds the same four entries through sorted, sorts them with FileItemSorter and
 * compares the joined display names, so each assertion fixes one complete order. The formatter
 * test pins exact strings at unit boundaries.
 */
package com.obvilor.myfiles.utils;

import static org.junit.Assert.*;

import android.content.Context;

import com.obvilor.myfiles.common.FileItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the listing rests on: FileItemSorter's order and direction, and short file sizes. */
@RunWith(RobolectricTestRunner.class)
public class SorterAndFormatterTest {

	@After
	public void tearDown() {
		// These are static settings the sort test changes, so restoring them keeps later tests on
		// folders-first ascending order.
		Utils.mSortStyle = Utils.FOLDER_AT_TOP;
		Utils.mAscDesSort = Utils.ASC_SORT;
	}//tearDown.

	private static String sorted(String sort) {
		List<FileItem> list = new ArrayList<FileItem>(Arrays.asList(
				new FileItem("/d/zeta", "zeta", 2, "", null, false, 3, 5, 0),
				new FileItem("/d/Beta.txt", "Beta.txt", 1, "txt", "text/plain", false, 3, 2, 300),
				new FileItem("/d/alpha.jpg", "alpha.jpg", 1, "jpg", "image/jpeg", false, 3, 9, 100),
				new FileItem("/d/Apps", "Apps", 2, "", null, false, 3, 1, 0)));
		Collections.sort(list, new FileItemSorter(sort));
		StringBuilder sb = new StringBuilder();
		for (FileItem f : list) {
			sb.append(f._display_name).append(' ');
		}//for
		return sb.toString().trim();
	}//sorted.

	@Test
	public void sorterKeepsFoldersFirstAndOrdersByKeyAndDirection() {
		// alpha.jpg before Beta.txt and Apps before zeta show name order ignores case, since 'B'
		// sorts before 'a' in plain character order.
		assertEquals("Apps zeta alpha.jpg Beta.txt", sorted("name"));
		assertEquals("Apps zeta Beta.txt alpha.jpg", sorted("modified"));
		assertEquals("Apps zeta alpha.jpg Beta.txt", sorted("size"));
		assertEquals("Apps zeta alpha.jpg Beta.txt", sorted("type"));
		Utils.mAscDesSort = Utils.DES_SORT;
		assertEquals("zeta Apps Beta.txt alpha.jpg", sorted("name"));
		Utils.mSortStyle = Utils.MIXED_SORT;
		// With MIXED_SORT and the descending direction still set, the two entries that came first
		// in every earlier result now come last.
		assertEquals("Beta.txt alpha.jpg zeta Apps", sorted("size"));
	}//sorterKeepsFoldersFirstAndOrdersByKeyAndDirection.

	@Test
	public void shortSizesTakeTheNextUnitPast900() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals("0 B", Formatter.formatShortFileSize(context, 0));
		assertEquals("900 B", Formatter.formatShortFileSize(context, 900));
		// 901 / 1024 is about 0.880, shown with two decimals.
		assertEquals("0.88 KB", Formatter.formatShortFileSize(context, 901));
		assertEquals("1.5 KB", Formatter.formatShortFileSize(context, 1536));
		assertEquals("10 MB", Formatter.formatShortFileSize(context, 10L * 1024 * 1024));
		// Gigabytes keep one decimal even when whole, unlike "10 MB".
		assertEquals("2.0 GB", Formatter.formatShortFileSize(context, 2L * 1024 * 1024 * 1024));
	}//shortSizesTakeTheNextUnitPast900.
}
