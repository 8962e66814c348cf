/*
 * Checks that SearchFilter's accept and UtilsScanner's native walk follow the same matching rules.
 * search() sets the static type and case flags. It then either prepares a scanner with an item
 * list and walks the temporary folder, or asks the filter about a fixed list of names. Results are
 * sorted relative names, so both ways compare against the same expected lists.
 */
package com.obvilor.myfiles.common;

import static org.junit.Assert.*;

import com.obvilor.myfiles.utils.Utils;
import com.obvilor.myfiles.utils.UtilsScanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Matching rules of SearchFilter (Java walk) and of UtilsScanner with the native scanner. */
@RunWith(RobolectricTestRunner.class)
public class SearchFilterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		Utils.isSearchByType = false;
		Utils.isCaseSensitive = false;
	}//tearDown.

	private List<String> search(boolean nativeScan, String key, boolean byType, boolean caseSensitive) {
		Utils.isSearchByType = byType;
		Utils.isCaseSensitive = caseSensitive;
		File dir = tmp.getRoot();
		List<String> names = new ArrayList<String>();
		if (nativeScan) {
			List<FileItem> items = new ArrayList<FileItem>();
			UtilsScanner scanner = new UtilsScanner();
			// Gives the scanner the list to fill and the key before the walk that fills it.
			scanner.preparedSearch(items, key);
			scanner.searchInNative(dir.getPath());
			for (FileItem f : items) {
				// Strips the root and the slash, e.g. "<root>/sub/d.jpg" becomes "sub/d.jpg".
				names.add(f._path.substring(dir.getPath().length() + 1));
			}//for
		} else {
			SearchFilter filter = new SearchFilter(key);
			// missing.jpg is never created, yet it would match jpg searches. Its absence from
			// every expected list shows the filter rejects files that do not exist.
			for (String name : new String[] {"Photo.JPG", "b.jpg", "c.png", "report.txt", "REPORT.pdf", "missing.jpg"}) {
				if (filter.accept(new File(dir, name))) {
					names.add(name);
				}//if
			}//for
		}//if
		Collections.sort(names);
		return names;
	}//search.

	@Test
	public void filterAndNativeScanApplyExtensionTermsAndCase() throws Exception {
		for (String name : new String[] {"Photo.JPG", "b.jpg", "c.png", "report.txt", "REPORT.pdf"}) {
			tmp.newFile(name);
		}//for
		for (boolean nativeScan : new boolean[] {false, true}) {
			String how = nativeScan ? "native" : "filter";
			// Type mode takes comma-separated extensions and ignores case by default: "JPG,png"
			// finds Photo.JPG, b.jpg and c.png.
			assertEquals(how, Arrays.asList("Photo.JPG", "b.jpg", "c.png"), search(nativeScan, "JPG,png", true, false));
			// With case on, "JPG" matches only the upper-case extension.
			assertEquals(how, Arrays.asList("Photo.JPG"), search(nativeScan, "JPG", true, true));
			assertEquals(how, Arrays.asList("REPORT.pdf", "report.txt"), search(nativeScan, "rep", false, false));
			assertEquals(how, Arrays.asList("REPORT.pdf"), search(nativeScan, "REP", false, true));
			// In name mode the extension is part of the name.
			assertEquals(how, Arrays.asList("Photo.JPG", "b.jpg"), search(nativeScan, "jpg", false, false));
		}//for
	}//filterAndNativeScanApplyExtensionTermsAndCase.

	@Test
	public void nativeScanRecursesAndSkipsHiddenEntriesAndFolders() throws Exception {
		tmp.newFolder("sub", ".hid");
		tmp.newFolder("reports.jpg");
		for (String name : new String[] {"sub/d.jpg", "sub/.e.jpg", ".f.jpg", "sub/.hid/g.jpg"}) {
			tmp.newFile(name);
		}//for
		// The folder reports.jpg, the hidden .f.jpg and sub/.e.jpg, and everything inside .hid are
		// all excluded. Only sub/d.jpg, found by recursing, is left, in both type and name mode.
		assertEquals(Arrays.asList("sub/d.jpg"), search(true, "jpg", true, false));
		assertEquals(Arrays.asList("sub/d.jpg"), search(true, "jpg", false, false));
	}//nativeScanRecursesAndSkipsHiddenEntriesAndFolders.

}//class SearchFilterTest
