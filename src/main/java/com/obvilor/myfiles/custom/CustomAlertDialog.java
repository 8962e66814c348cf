/*
 * Builds alert dialogs in two steps: the Builder setters only store the title, message, icon,
 * items or view, buttons and key listener, and create turns these into a CustomAlertDialog,
 * skipping any value never set. A list of items takes the place of a custom view. Clicking an item
 * closes the dialog and passes its index to the items listener.
 */
package com.obvilor.myfiles.custom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's alert dialog. Its Builder keeps what was set and builds the dialog from it; items are
 * listed in a ListView that calls the listener with the clicked index and closes the dialog.
 */
public class CustomAlertDialog extends AlertDialog {

	/**
	 * The constructor is protected, so outside this package and its subclasses dialogs come from
	 * Builder.create.
	 */
	protected CustomAlertDialog(Context context) {
		super(context);
	}//ctor

	public static class Builder {

		/**
		 * The context looks up texts in the setters and builds the dialog and its list in create.
		 */
		private final Context mContext;
		private CharSequence mTitle;
		private CharSequence mMessage;
		/**
		 * 0 means no icon; create sets the icon only for a nonzero id.
		 */
		private int mIconId;
		private View mView;
		/**
		 * 0 means no items; create then uses the custom view, if one is set.
		 */
		private int mItemsId;
		private DialogInterface.OnClickListener mItemsListener;
		private CharSequence mPositiveText;
		private DialogInterface.OnClickListener mPositiveListener;
		private CharSequence mNegativeText;
		private DialogInterface.OnClickListener mNegativeListener;
		private DialogInterface.OnKeyListener mOnKeyListener;

		public Builder(Context context) {
			mContext = context;
		}//ctor

		public Builder setTitle(int titleId) {
			// Resource ids are turned into text right away through the context.
			return setTitle(mContext.getText(titleId));
		}//setTitle.

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}//setTitle.

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}//setMessage.

		public Builder setIcon(int iconId) {
			mIconId = iconId;
			return this;
		}//setIcon.

		public Builder setView(View view) {
			mView = view;
			return this;
		}//setView.

		public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
			mItemsId = itemsId;
			mItemsListener = listener;
			return this;
		}//setItems.

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getText(textId);
			mPositiveListener = listener;
			return this;
		}//setPositiveButton.

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getText(textId);
			mNegativeListener = listener;
			return this;
		}//setNegativeButton.

		public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
			mOnKeyListener = listener;
			return this;
		}//setOnKeyListener.

		public CustomAlertDialog create() {
			final CustomAlertDialog dialog = new CustomAlertDialog(mContext);
			if (mTitle != null) {
				dialog.setTitle(mTitle);
			}//if
			if (mIconId != 0) {
				dialog.setIcon(mIconId);
			}//if
			if (mMessage != null) {
				dialog.setMessage(mMessage);
			}//if
			// Items take priority over a custom view: when both are set, only the list is shown.
			if (mItemsId != 0) {
				ListView list = new ListView(mContext);
				// The array resource gives one plain text row for each entry.
				list.setAdapter(new ArrayAdapter<CharSequence>(mContext, android.R.layout.simple_list_item_1,
						mContext.getResources().getTextArray(mItemsId)));
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dialog closes before the listener runs, so the listener can open
						// another dialog, as the delete control does.
						dialog.dismiss();
						if (mItemsListener != null) {
							mItemsListener.onClick(dialog, position);
						}//if
					}
				});
				dialog.setView(list);
			} else if (mView != null) {
				dialog.setView(mView);
			}//if
			if (mPositiveText != null) {
				// A button is added only when its text was set; with a null listener it just
				// closes the dialog.
				dialog.setButton(BUTTON_POSITIVE, mPositiveText, mPositiveListener);
			}//if
			if (mNegativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, mNegativeText, mNegativeListener);
			}//if
			if (mOnKeyListener != null) {
				dialog.setOnKeyListener(mOnKeyListener);
			}//if
			return dialog;
		}//create.

	}//class Builder

}//class CustomAlertDialog
