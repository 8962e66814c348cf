package com.obvilor.myfiles.utils;

import android.content.Context;

import com.obvilor.myfiles.R;

/**
 * Short file sizes such as "512 B", "1.5 KB" or "23 MB": a unit is taken once the value passes 900
 * of the one below.
 */
public class Formatter {

	private static final int[] UNITS = { R.string.byteShort, R.string.kilobyteShort, R.string.megabyteShort,
			R.string.gigabyteShort, R.string.terabyteShort, R.string.petabyteShort };

	public static String formatShortFileSize(Context context, long number) {
		float result = number;
		int unit = 0;
		while (result > 900 && unit < UNITS.length - 1) {
			result = result / 1024;
			unit++;
		}//while

		String value;
		if (unit == 0) {
			value = String.valueOf(number);
		} else if (result < 1) {
			value = String.format("%.2f", result);
		} else if (result < 10) {
			value = String.format("%.1f", result);
		} else {
			value = String.format("%.0f", result);
		}//if

		return context.getString(R.string.fileSizeSuffix, value, context.getString(UNITS[unit]));
	}//formatShortFileSize.

}//class Formatter
