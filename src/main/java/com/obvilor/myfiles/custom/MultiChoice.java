/*
 * A ListPreference shown as a multi-choice dialog whose stored value is the checked entry values
 * joined by "|". mClickedDialogEntryIndices holds one check flag per entry. setCheckedEntries
 * loads the flags from a stored value, and each tick in the dialog updates a flag and saves
 * immediately, so closing the dialog has nothing left to do.
 */
package com.obvilor.myfiles.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class MultiChoice extends ListPreference {

	private boolean[] mClickedDialogEntryIndices;

	public MultiChoice(Context context) {
		this(context, null);
	}//ctor.

	public MultiChoice(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sized from the entries present at construction; setEntries re-creates the array, which
		// clears any earlier checks.
		mClickedDialogEntryIndices = new boolean[getEntries().length];
	}//ctor.

	public void setCheckedEntries(String values) {
		CharSequence[] allValues = getEntryValues();
		final int len = allValues.length;
		for (int i=0; i<len; i++) {
			// Whole values between "|" separators match, so a stored "ab" does not check "a".
			mClickedDialogEntryIndices[i] = ("|" + values + "|").contains("|" + allValues[i] + "|");
		}//for
	}//setCheckedEntries.

	@Override
	public void setEntries(CharSequence[] entries) {
		super.setEntries(entries);
		mClickedDialogEntryIndices = new boolean[entries.length];
	}//setEntries.

	private void saveValue() {
		CharSequence[] values;
		if ((values=getEntryValues())!=null) {
			String value = "";
			final int len = values.length;
			for (int i=0; i<len; i++) {
				if (mClickedDialogEntryIndices[i]) {
					value += values[i].toString() + "|";
				}//if
			}//for

			// Drops the trailing separator: checks on values a and c build "a|c|", which becomes
			// "a|c"; with no checks the value stays an empty string.
			if (value.length()>0) {
				value = value.substring(0, value.length() - "|".length());
			}//if
			
			// The value is persisted only when callChangeListener returns true.
			if (callChangeListener(value)) {
				setValue(value);
			}//if
		}//if
	}//saveValue.

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		//Do nothing.
	}//onDialogClosed.

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		// This length check guarantees that each flag index in saveValue maps to exactly one entry
		// value.
		if (entries == null || entryValues == null || entries.length != entryValues.length) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues "
							+ "array which are both the same length");
		}//if
		
		builder.setMultiChoiceItems(entries, mClickedDialogEntryIndices,
		        new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean val) {
						mClickedDialogEntryIndices[which] = val;
						saveValue();
					}
		        });
	}//onPrepareDialogBuilder.

}//class MultiChoice
