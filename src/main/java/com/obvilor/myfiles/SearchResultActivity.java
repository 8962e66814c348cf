/*
 * Shows the results of a file search started by a platform search intent, in a list or a grid
 * picked by Utils.mViewStyle. initIntent builds a SearchFilter from the query and posts
 * PERFORM_SEARCH; mHandler then shows a loading dialog and runs checkSearchListByFilter on a
 * worker thread, which posts COMPLETE_SEARCH so the main thread binds the sorted results. The
 * flags mWindowPrepared and mWaitCheck tie this to the scanner callbacks, so a scan that ends
 * mid-search triggers one more search. Long-pressing a readable file offers send or details, and
 * scrolling loads thumbnails for the visible rows.
 */
package com.obvilor.myfiles;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.myfiles.adapter.ListAdapter;
import com.obvilor.myfiles.adapter.SearchGridAdapter;
import com.obvilor.myfiles.adapter.SearchListAdapter;
import com.obvilor.myfiles.common.BitmapCallback;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.SearchFilter;
import com.obvilor.myfiles.custom.CustomAlertDialog;
import com.obvilor.myfiles.provider.SuggestionProvider;
import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.FileItemSorter;
import com.obvilor.myfiles.utils.Formatter;
import android.webkit.MimeTypeMap;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Registers itself with Utils for six callbacks, of which only scanner started and scanner
 * finished do anything, and serves as the click and long click listener of whichever view is
 * visible.
 */
public class SearchResultActivity extends Activity
        implements
            Utils.OnPreparedListener,
            Utils.OnUpdateListener,
            Utils.OnCompletionListener,
            Utils.OnReportListener,
            Utils.OnScannerStartedListener,
            Utils.OnScannerFinishedListener,
            AdapterView.OnItemLongClickListener,
            AdapterView.OnItemClickListener {
    private final String TAG = getClass().getSimpleName();

    /**
     * Ids passed to showDialog; onCreateDialog builds each dialog the first time it is asked for,
     * and the platform reuses it after that.
     */
    private static final int DIALOG_CONTROL_SEARCH_LIST = 1;
    private static final int DIALOG_DETAILS = 2;
    
    /**
     * Message codes for mHandler: PERFORM_SEARCH starts a search on the main thread,
     * COMPLETE_SEARCH is posted by the worker thread when its search ends.
     */
    private static final int PERFORM_SEARCH = 1;
    private static final int COMPLETE_SEARCH = 2;

    private ListAdapter mSearchAdapter;
    private SharedPreferences mSharedPreferences;
    private LayoutInflater mInflater;
    private TextView mRightTitle;
    private GridView mSearchGridView;
    private ListView mSearchListView;
    private SearchFilter mFilter;
    private String mSearchWord;
    /**
     * Adapter index of the last long-pressed item; send, details and the details dialog read it,
     * and it stays -1 until the first long press.
     */
    private int mPosition = -1;

    /**
     * Replaced with a fresh list on the worker thread for each search and bound to the adapter on
     * the main thread by changeSearchList.
     */
    private List<FileItem> mSearchList;
    private Dialog mControlDialog;
    private Dialog mDetailsDialog;

    private Dialog mLoadingDialog;

    /**
     * Set when the scanner finishes while a search is in flight; COMPLETE_SEARCH then keeps the
     * loading dialog up and starts another search.
     */
    private boolean mWaitCheck = false;
    /**
     * True while no search runs on the worker thread, so onScannerFinished may start one at once;
     * PERFORM_SEARCH clears it and COMPLETE_SEARCH sets it back unless a rerun is pending.
     */
    private boolean mWindowPrepared = false;
    
    long start;

    /**
     * Runs on the main thread, so all adapter and dialog changes for a search happen here rather
     * than in the worker.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case PERFORM_SEARCH :
                    mWindowPrepared = false;
                    showLoadingDialog();
                    performSearch();
                    break;
                case COMPLETE_SEARCH :
                    // The new list is bound first; the loading dialog is closed and the count
                    // shown only when no scan is running and no rerun is pending.
                    completedCheckSearchList();
                    if (!Utils.isScanning && !mWaitCheck) {
                        dismissLoadingDialog();
                    }
                    // Example: a search starts with this flag false, then the scanner finishes
                    // mid-search so mWaitCheck is true; here the flag stays false, mWaitCheck is
                    // reset, the list is cleared and a new PERFORM_SEARCH runs with the loading
                    // dialog still shown.
                    mWindowPrepared = !mWaitCheck;
                    if (!Utils.isScanning && !mWaitCheck) {
                        onUpdateDisplay();
                    }
                    if (mWaitCheck) {
                        mWaitCheck = false;
                        preparedCheckSearchList();
                        mHandler.sendMessage(mHandler.obtainMessage(PERFORM_SEARCH));
                    }
                    break;
                default :
                    break;
            }
        }
    };

    private void performSearch() {
        // The folder walk or native search can take long, so it runs off the main thread; its
        // result reaches the UI only through the COMPLETE_SEARCH message.
        Thread t = new Thread(new Runnable() {
            public void run() {
                checkSearchListByFilter();
                // onDestroy clears mHandler, so a search that outlives the activity posts nothing.
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(COMPLETE_SEARCH));
                }
            }
        });
        t.start();
    }

    private void onUpdateDisplay() {
        if (mRightTitle != null && mSearchAdapter != null) {
            // Shows the adapter's item count followed by a localized suffix, so 12 matches gives
            // "12" and then that string.
            mRightTitle.setText(String.valueOf(mSearchAdapter.getCount())
                    + getResources()
                            .getString(R.string.search_result_number_of_file));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_result_view);

        // The thumbnail settings read in onStart come from this store.
        mSharedPreferences = getSharedPreferences("myfiles_settings",
                MODE_WORLD_READABLE);

        mInflater = LayoutInflater.from(this);

        start = System.currentTimeMillis();
        
        mRightTitle = (TextView) findViewById(R.id.search_result_title);
        // Views must exist before initSearchAdapter binds an adapter to one of them, and the Utils
        // listeners are registered before the first query is handled so scanner callbacks reach
        // this activity.
        initListGridView();

        initSearchAdapter();
        registerListener();
        
        Intent intent = getIntent();
        initIntent(intent);
    }

    private void initListGridView() {
        mSearchGridView = (GridView) findViewById(R.id.search_gridview);
        mSearchListView = (ListView) findViewById(R.id.search_listview);
        // Any style other than "grid" shows the list; only the visible view gets the click, long
        // click and scroll listeners.
        if (Utils.mViewStyle.equals("grid")) {
            mSearchListView.setVisibility(View.GONE);
            mSearchGridView.setVisibility(View.VISIBLE);
            mSearchGridView.setOnItemClickListener(this);
            mSearchGridView.setOnItemLongClickListener(this);
            mSearchGridView.setOnScrollListener(osl);
        } else {
            mSearchGridView.setVisibility(View.GONE);
            mSearchListView.setVisibility(View.VISIBLE);
            mSearchListView.setOnItemClickListener(this);
            mSearchListView.setOnItemLongClickListener(this);
            mSearchListView.setOnScrollListener(osl);
        }
    }

    private void initSearchAdapter() {
        // Carries the current adapter's list over to the new adapter, so rebuilding keeps the
        // shown results; on the first call the list is null.
        List<FileItem> list = null;
        if (mSearchAdapter != null) {
            list = mSearchAdapter.getList();
        }
        if (Utils.mViewStyle.equals("grid")) {
            mSearchAdapter = new SearchGridAdapter(this, mSearchGridView);
            mSearchAdapter.setList(list);
            mSearchGridView.setAdapter(mSearchAdapter);
        } else {
            mSearchAdapter = new SearchListAdapter(this, mSearchListView);
            mSearchAdapter.setList(list);
            mSearchListView.setAdapter(mSearchAdapter);
        }
    }

    private void loadBitmapThumbnail(FileItem f) {
        // Only file types whose thumbnails are enabled in the settings are loaded.
        if ((Utils.isShowApkThumbs && f.extension.equals("apk"))
                || (f.mimetype != null
                        && ((Utils.isShowImageThumbs && f.mimetype
                                .startsWith("image")) || (Utils.isShowVideoThumbs && f.mimetype
                                .startsWith("video"))))) {
            // The thumbnail lookup needs the media id, so an unknown one is resolved from the path
            // first.
            if (f._id == Utils.INVALID) {
                f._id = Utils.getIdByPath(f._path);
            }
            Utils.getBitmapThumbnail(this, f, new BitmapCallback() {
                public void bitmapLoaded(String path, Bitmap bitmap) {
                    Log.d(TAG, "path = " + path);
                    // Rows are tagged with their path; a row scrolled away or reused has no
                    // matching tag and is skipped, as is a null bitmap.
                    if (Utils.mViewStyle.equals("grid")) {
                        // In Grid mode
                        if (mSearchGridView != null) {
                            ImageView v = (ImageView) mSearchGridView
                                    .findViewWithTag(path);
                            if (v != null && bitmap != null)
                                v.setImageBitmap(bitmap);
                        }
                    } else {
                        // In List mode
                        if (mSearchListView != null) {
                            ImageView v = (ImageView) mSearchListView
                                    .findViewWithTag(path);
                            if (v != null && bitmap != null)
                                v.setImageBitmap(bitmap);
                        }
                    }
                }
            });
        }
    }

    private void registerListener() {
        // Each setter here has a matching remove call in unregisterListener, which runs in
        // onDestroy.
        Utils.setOnPreparedListener(this);
        Utils.setOnCompletionListener(this);
        Utils.setOnUpdateListener(this);
        Utils.setOnReportListener(this);
        Utils.setOnScannerStartedListener(this);
        Utils.setOnScannerFinishedListener(this);
    }

    private void unregisterListener() {
        Utils.removePreparedListener(this);
        Utils.removeCompletionListener(this);
        Utils.removeUpdateListener(this);
        Utils.removeReportListener(this);
        Utils.removeScannerStartedListener(this);
        Utils.removeScannerFinishedListener(this);
    }

    private void initIntent(Intent intent) {
        // A null intent just ends the activity.
        if (intent == null) {
            finish();
        } else {
            // Both flags are reset because a new query replaces any rerun still pending from the
            // previous one.
            mWaitCheck = false;
            mWindowPrepared = false;
            String action = intent.getAction();
            if (action != null && Intent.ACTION_SEARCH.equals(action)) {
                mSearchWord = intent.getStringExtra(SearchManager.QUERY);
                SearchRecentSuggestions suggestions = new SearchRecentSuggestions(
                        this, "com.obvilor.myfiles.provider.SuggestionProvider",
                        SuggestionProvider.MODE);
                // The query is passed to the recent suggestions before the empty check, and an
                // empty or missing query then returns without searching.
                suggestions.saveRecentQuery(mSearchWord, null);
                if (mSearchWord == null || mSearchWord.length() == 0) {
                    return;
                }
                mFilter = new SearchFilter(mSearchWord);
                if (Utils.isScanning) {
                    // No search runs yet, so the window counts as prepared and the scan's end
                    // starts one.
                    mWindowPrepared = true;
                    // Called directly so the loading dialog shows while the running scan lasts.
                    onScannerStarted();
                } else {
                    preparedCheckSearchList();
                    // The title and list are cleared now; after 250 ms PERFORM_SEARCH shows the
                    // loading dialog and starts the worker.
                    mHandler.sendMessageDelayed(
                            mHandler.obtainMessage(PERFORM_SEARCH), 250);
                }
            }
        }
    }

    protected void onStart() {
        // App.mCurActivity is pointed at this activity each time it starts or restarts.
        App.mCurActivity = this;
        // Cached drawables are dropped each time the activity becomes visible.
        Utils.mDrawables.clear();
        // The setting is a pipe-joined list of kinds; each flag is true when its word appears, and
        // the default turns on all three. Example: "image|video" turns off only apk thumbnails.
        String str = mSharedPreferences.getString(
                "myfiles_show_thumb_list",
                "apk|image|video");
        Utils.isShowApkThumbs = str.contains("apk");
        Utils.isShowImageThumbs = str.contains("image");
        Utils.isShowVideoThumbs = str.contains("video");
        super.onStart();
    }

    protected void onRestart() {
        App.mCurActivity = this;
        super.onRestart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onPause() {
        // Writes pending thumbnail data to the disk cache before the activity leaves the
        // foreground.
        if (Utils.mAsyncLoader != null) {
            Utils.mAsyncLoader.diskCacheFlush();
        }
        super.onPause();
    }

    /**
     * A repeated search reuses the running activity; initIntent resets the flags and starts over
     * with the new query.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        initIntent(intent);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        // Stored before the checks so that send and details act on this item once a menu entry is
        // picked.
        mPosition = position;
        if (mSearchAdapter != null) {
            FileItem f = (FileItem) mSearchAdapter.getItem(position);
            if (f != null) {
                // Only files with read-only or read-write access get the menu; folders and any
                // other access value get a toast.
                if (f.type == Utils.TYPE_FILE) {
                    switch (f.access) {
                        case Utils.ACCESS_READ_ONLY :
                        case Utils.ACCESS_READ_WRITE :
                            showDialog(DIALOG_CONTROL_SEARCH_LIST);
                            break;
                        default :
                            Toast.makeText(this, R.string.access_can_not_read,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                } else {
                    Toast.makeText(this, R.string.access_can_not_read,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Returning true consumes the press, so onItemClick does not also run for it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
        if (mSearchAdapter != null) {
            FileItem f = (FileItem) mSearchAdapter.getItem(position);
            if (f != null) {
                try {
                    switch (f.access) {
                        case Utils.ACCESS_READ_WRITE :
                        case Utils.ACCESS_READ_ONLY :
                            // The MIME type comes from the extension alone, e.g. "pdf" gives
                            // "application/pdf"; an unknown extension gives null and a toast
                            // instead of a view intent.
                            String mimetype = MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(f.extension);
                            if (mimetype != null && mimetype.length() > 0) {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(
                                        Uri.fromFile(new File(f._path)),
                                        mimetype);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this,
                                        R.string.access_can_not_open,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        default :
                            Toast.makeText(this, R.string.access_can_not_read,
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                } catch (ActivityNotFoundException e) {
                    // startActivity throws this when no installed app handles the type.
                    Toast.makeText(this, R.string.access_can_not_open,
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void send() {
        if (mSearchAdapter != null) {
            // Uses the item of the last long press, since this menu is only reached from
            // onItemLongClick.
            FileItem f = (FileItem) mSearchAdapter.getItem(mPosition);
            if (f != null) {
                Uri uri = Uri.fromFile(new File(f._path));
                String s = null;
                if (f.extension.equals("apk")) {
                    s = "video/mp4";
                } else {
                    s = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                            f.extension);
                }
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                intent.setType(s);
                // Any exception from startActivity, such as no app for the type, ends in a toast.
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(this, R.string.send, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    private void details() {
        // showDialog builds the dialog through onCreateDialog the first time and reuses it later,
        // so the fields below are set again on each call to show the current item.
        showDialog(DIALOG_DETAILS);
        if (mSearchAdapter != null && mDetailsDialog != null) {
            FileItem f = (FileItem) mSearchAdapter.getItem(mPosition);
            if (f != null) {
                CustomAlertDialog d = (CustomAlertDialog) mDetailsDialog;
                d.setTitle(f._display_name);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(f.lastModified);
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                String s_time = sdf.format(cal.getTime());
                String s_access = Utils.getAccessName(this, f.access);
                // Icon fallback order: the file's own thumbnail, then a resource for its MIME
                // type, then a drawable for it, then a default icon.
                Drawable drawable = Utils.getDrawableThumbnail(this, f);
                if (drawable != null) {
                    d.setIcon(drawable);
                } else {
                    int resId = Utils.getResourcesFromMimeType(f.mimetype);
                    if (resId != Utils.INVALID) {
                        d.setIcon(resId);
                    } else {
                        Drawable mimeDrawable = Utils.getDrawableFromMimeType(
                                this, f.mimetype);
                        if (mimeDrawable != null) {
                            d.setIcon(mimeDrawable);
                        } else {
                            d.setIcon(R.drawable.ic_vnote_thumb);
                        }
                    }
                }
                // file_details is filled with extension, short size, modified time, access name
                // and full path, in that order.
                d.setMessage(String.format(getString(R.string.file_details),
                        f.extension, Formatter.formatShortFileSize(this, f.size),
                        s_time, s_access, getPath(mPosition)));
            }
        }
    }

    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_CONTROL_SEARCH_LIST : {
                dialog = new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.control_panel_title)
                        .setItems(R.array.dialog_control_search_list,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // The item index is offset by Utils.OPERATION_SEND so it
                                        // lines up with the Utils operation codes; index 0 is
                                        // OPERATION_SEND.
                                        switch (which + Utils.OPERATION_SEND) {
                                            case Utils.OPERATION_SEND :
                                                send();
                                                break;
                                            case Utils.OPERATION_DETAILS :
                                                details();
                                                break;
                                            default :
                                                break;
                                        }
                                    }
                                }).create();
                // Kept so dismissAllDialog can tell whether it is showing.
                mControlDialog = dialog;
            }
                break;
            case DIALOG_DETAILS : {
                // If no item is found, the message falls back to the same string as the title.
                String msg, s_time, s_access = "";
                String titleString = msg = getResources().getString(
                        R.string.alert_dialog_title);
                if (mSearchAdapter != null) {
                    FileItem f = (FileItem) mSearchAdapter.getItem(mPosition);
                    if (f != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(f.lastModified);
                        SimpleDateFormat sdf = new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss");
                        s_time = sdf.format(cal.getTime());
                        s_access = Utils.getAccessName(this, f.access);
                        msg = String.format(getString(R.string.file_details),
                                f.extension, Formatter.formatShortFileSize(this,
                                        f.size), s_time, s_access,
                                getPath(mPosition));
                    }
                }
                // Built once; details() refreshes its title, icon and message on later shows.
                dialog = new CustomAlertDialog.Builder(this)
                        .setIcon(R.drawable.icon).setTitle(titleString)
                        .setMessage(msg)
                        .setPositiveButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    // The button only closes the dialog.
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                    }
                                }).create();
                mDetailsDialog = dialog;
            }
                break;
        }
        // Unknown ids go to the platform default.
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    private String getPath(int position) {
        // Returns an empty string when there is no adapter or no item at the position.
        String path = "";
        if (mSearchAdapter != null) {
            FileItem f = (FileItem) mSearchAdapter.getItem(position);
            if (f != null) {
                path = f._path;
            }
        }
        return path;
    }

    private void dismissAllDialog() {
        // dismissDialog is only called for dialogs that were built and are showing.
        if (mControlDialog != null && mControlDialog.isShowing()) {
            dismissDialog(DIALOG_CONTROL_SEARCH_LIST);
        }
        if (mDetailsDialog != null && mDetailsDialog.isShowing()) {
            dismissDialog(DIALOG_DETAILS);
        }
    }

    /**
     * Built lazily and rebuilt after each dismissal, since dismissLoadingDialog drops the
     * reference. Other dialogs are closed before it is shown.
     */
    private void showLoadingDialog() {
        if (mLoadingDialog == null) {
            View loadingView = mInflater.inflate(
                    R.layout.alert_dialog_loading_progress, null);
            mLoadingDialog = new CustomAlertDialog.Builder(this)
                    .setView(loadingView).setOnKeyListener(
                            new DialogInterface.OnKeyListener() {
                                // Consumes every key, back included, so the user cannot close the
                                // dialog while a search or scan runs.
                                public boolean onKey(DialogInterface dialog,
                                        int keyCode, KeyEvent event) {
                                    return true;
                                }
                            }).create();
        }
        // A call while it is already showing does nothing, so the scanner and search paths can
        // both request it.
        if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
            dismissAllDialog();
            mLoadingDialog.show();
        }
    }

    private void dismissLoadingDialog() {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            // Dropping the reference makes the next show build a fresh dialog.
            mLoadingDialog = null;
        }
    }

    protected void onDestroy() {
        // The adapter is emptied and the Utils listeners removed first, so no callback reaches
        // this activity while it is torn down.
        if (mSearchAdapter != null) {
            mSearchAdapter.clear();
        }
        unregisterListener();

        dismissLoadingDialog();

        if (mHandler != null) {
            // Removing queued messages keeps a delayed PERFORM_SEARCH from running after destroy.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }

    /**
     * Empties the title and the adapter before a new search fills them.
     */
    private void preparedCheckSearchList() {
        if (mRightTitle != null) {
            mRightTitle.setText("");
        }
        clearSearchList();
    }

    /**
     * These four callbacks are registered but take no action here.
     */
    public void onPrepared(int what) {
    }

    public void onUpdate(int what) {
    }

    public void onCompletion(int what) {
    }

    public void onReport(int what, int arg, Object obj) {
    }

    public void onScannerStarted() {
        // Shown while the scan runs; COMPLETE_SEARCH closes it only once no scan is running.
        showLoadingDialog();
    }

    public void onScannerFinished() {
        showLoadingDialog();
        // If a search is in flight, its results come from before the scan ended, so mWaitCheck
        // makes COMPLETE_SEARCH run it again; otherwise a new search starts right here.
        mWaitCheck = !mWindowPrepared;
        if (mWindowPrepared) {
            preparedCheckSearchList();
            mHandler.sendMessage(mHandler.obtainMessage(PERFORM_SEARCH));
        }
    }

    private void sortList(List<FileItem> list) {
        if (list != null && !list.isEmpty()) {
            // Sorted with the "type" key; a null or empty list is left alone.
            Collections.sort(list, new FileItemSorter("type"));
        }
    }

    private void checkSearchListByFilter() {
        // Runs on the worker thread; nothing happens unless the root is "/" or external storage is
        // mounted, and a filter and an adapter exist.
        if ((Utils.mTopsidePath.equals("/")
                || Utils.isExternalStorageMounted()) && mFilter != null && mSearchAdapter != null) {
            mSearchList = new ArrayList<FileItem>();
            // With UtilsService running, the Java walk from Utils.mTopsidePath is used; otherwise
            // the scanner fills the list natively from the filter's keyword.
            if (UtilsService.isRunning) {
                File root = new File(Utils.mTopsidePath);
                searchFileByFilter(mSearchList, root, mFilter);
            } else {
                Utils.mUtilsScanner.preparedSearch(mSearchList, mFilter.getKeyWord());
                // The two app folders are searched only when the root is the whole file system.
                if (Utils.mTopsidePath.equals("/")) {
                    Utils.mUtilsScanner.searchInNative("/data/app");
                    Utils.mUtilsScanner.searchInNative("/system/app");
                }
                Utils.mUtilsScanner.searchInNative(Utils.LONG_SDCARD_PATH);
            }
            // Sorted here, before COMPLETE_SEARCH binds the list to the adapter.
            sortList(mSearchList);
        }
    }
    
    private boolean pathFilter(File file) {
        String path = file.getPath();
        // A path passes if it lies under one of the three roots or is an ancestor of one, so the
        // walk can go down from "/" to them; e.g. "/data" passes because "/data/app" starts with
        // it.
        if (path != null && (path.startsWith(Utils.LONG_SDCARD_PATH)
                || path.startsWith("/data/app")
                || path.startsWith("/system/app")
                || "/data/app".startsWith(path)
                || "/system/app".startsWith(path)
                || Utils.LONG_SDCARD_PATH.startsWith(path))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Depth-first: subfolders are walked before this folder's own matches are added, so deeper
     * hits come first in the list before sorting. Only readable folders that pass pathFilter and
     * Utils.isBlackBox are entered.
     */
    private void searchFileByFilter(List<FileItem> list, File dir, SearchFilter filter) {
        if ((Utils.mTopsidePath.equals("/")
                || Utils.isExternalStorageMounted()) && list != null && dir.isDirectory()) {
            if (pathFilter(dir) && Utils.isBlackBox(dir.getPath())) {
                if (dir.canRead()) {
                    File[] files = dir.listFiles();
                    // A folder that cannot be listed (null) ends this part of the walk.
                    if (files == null) {
                        return;
                    }
                    for (File file : files) {
                        // Names starting with a dot are skipped, so hidden folders are not walked.
                        if (!file.getName().startsWith(".") && !file.getName().startsWith("..")) {
                            searchFileByFilter(list, file, filter);
                        }
                    }
                    // A second listing through the filter picks this folder's matching entries;
                    // folders among them are not added, only files.
                    files = dir.listFiles(filter);
                    if (files == null) {
                        return;
                    }
                    for (File file : files) {
                        if (!file.isDirectory() && !file.getName().startsWith(".")
                                && !file.getName().startsWith("..")
                                && Utils.isBlackBox(file.getPath())) {
                            // Each match is turned into a FileItem by the scanner.
                            FileItem item = Utils.mUtilsScanner.getItemForFile(file);
                            list.add(item);
                        }
                    }
                }
            }
        }
    }

    private void completedCheckSearchList() {
        changeSearchList();
    }

    private void clearSearchList() {
        if (mSearchAdapter != null) {
            // The adapter is emptied, then rebound to mSearchList and redrawn.
            mSearchAdapter.clear();
            changeSearchList();
        }
    }

    private void changeSearchList() {
        if (mSearchAdapter != null) {
            // The shared scroll state is reset to idle each time a list is bound.
            Utils.mSearchListScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
            mSearchAdapter.setList(mSearchList);
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    private AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (view == null)
                return;
            // The state goes into the shared Utils.mSearchListScrollState before any early return,
            // so it is current even during a fling.
            Utils.mSearchListScrollState = scrollState;
            // No thumbnails are loaded during a fling; they load once the scroll goes idle or is
            // touch-driven.
            if (scrollState == SCROLL_STATE_FLING)
                return;
            if (mSearchAdapter == null)
                return;
            int first = view.getFirstVisiblePosition();
            int last = view.getLastVisiblePosition();
            int item_count = mSearchAdapter.getCount();
            // Loads thumbnails for every visible file row. Example: first 3, last 8 and 6 items
            // loads rows 3, 4 and 5, then stops at 6.
            for (int i = first; i <= last; i++) {
                if (i < item_count) {
                    FileItem f = (FileItem) mSearchAdapter.getItem(i);
                    if (f != null && f.type == Utils.TYPE_FILE) {
                        loadBitmapThumbnail(f);
                    }
                } else {
                    break;
                }
            }
        }
    };
}
