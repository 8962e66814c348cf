/*
 * Runs the file browser window: it lists the folder in Utils.mCurPath through a list or grid
 * adapter, opens folders and files on click, and turns long clicks and toolbar buttons into move,
 * copy, delete and details requests for UtilsService. The static Utils fields hold the shared
 * state: mPathList keeps the chosen paths, mChoiceState the single or multiple choice mode, and
 * mCCDOperation and mDestPath the request for the service. The service answers through the
 * listener callbacks registered in onCreate. Those callbacks show, update and close the dialogs
 * and refresh the list. Move and copy need two steps: choose the paths, then press paste in the
 * target folder.
 */
package com.obvilor.myfiles;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvilor.myfiles.adapter.FileGridAdapter;
import com.obvilor.myfiles.adapter.FileListAdapter;
import com.obvilor.myfiles.adapter.ListAdapter;
import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.common.PathItem;
import com.obvilor.myfiles.custom.CustomAlertDialog;
import com.obvilor.myfiles.custom.FileGridView;
import com.obvilor.myfiles.custom.FileListView;
import com.obvilor.myfiles.service.SecurityService;
import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.setting.Settings;
import com.obvilor.myfiles.utils.Formatter;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The main window: lists Utils.mCurPath, opens folders and files, and starts the copy, move,
 * delete and details operations of UtilsService on the chosen items.
 */
public class MyFiles extends Activity
        implements
            Utils.OnPreparedListener,
            Utils.OnUpdateListener,
            Utils.OnCompletionListener,
            Utils.OnReportListener,
            Utils.OnMediaScanListener,
            AdapterView.OnItemClickListener,
            AdapterView.OnItemLongClickListener,
            View.OnClickListener {

    /**
     * Locale string read in onCreate; SecurityService passes it as the label of its ad events.
     */
    public static String mLocale = "";

    /**
     * Either a FileGridAdapter or a FileListAdapter, replaced by initAdapter when the view style,
     * the root node or the hidden-file setting changes.
     */
    private ListAdapter mAdapter;
    private FileListView mListView;
    private FileGridView mGridView;
    private TextView mFolderName;
    private TextView mSelectCount;
    private CheckBox mSelectAll;
    private View mFolderUp;
    private View mToolbar;
    private View mMediaScanBar;

    /**
     * Item of the last long click, read later by the click handler of the control dialog.
     */
    private FileItem mItem;
    /**
     * Pending paste: -1 when there is none, else Utils.OPERATION_MOVE or OPERATION_COPY from the
     * time the paths are chosen until paste is pressed.
     */
    private int mPasteOperation = -1;
    /**
     * Path whose details are shown; control takes it from the last entry of Utils.mPathList.
     */
    private String mDetailsPath;
    /**
     * Built once by showProgressDialog and then reused; dismissProgressDialog sets it and
     * mProgressView back to null, so the next operation builds a new one.
     */
    private Dialog mProgressDialog;
    private View mProgressView;
    /**
     * Null while no details dialog is open; its dismiss listener resets it, and
     * UPDATE_DETAILS_DIALOG uses that to decide whether to redraw.
     */
    private CustomAlertDialog mDetailsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.window);

        // The settings read in onStart and onResume come from this store, so it is set here before
        // either of them runs.
        Utils.mSharedPreferences = getSharedPreferences(Utils.SHARED_NAME, MODE_WORLD_READABLE);
        mLocale = getResources().getConfiguration().locale.toString();

        mListView = (FileListView) findViewById(R.id.file_listview);
        mGridView = (FileGridView) findViewById(R.id.file_gridview);
        mFolderName = (TextView) findViewById(R.id.folder_name);
        mSelectCount = (TextView) findViewById(R.id.select_count);
        mSelectAll = (CheckBox) findViewById(R.id.select_all);
        mFolderUp = findViewById(R.id.folder_up);
        mToolbar = findViewById(R.id.toolbar);
        mMediaScanBar = findViewById(R.id.progressbar);
        // Both views get the same handlers because initAdapter can switch which of them is visible
        // at any time.
        for (AbsListView view : new AbsListView[] {mListView, mGridView}) {
            view.setOnItemClickListener(this);
            view.setOnItemLongClickListener(this);
            view.setOnScrollListener(osl);
        }
        for (int id : new int[] {R.id.folder_up, R.id.select_all, R.id.move, R.id.copy, R.id.delete,
                R.id.paste, R.id.end_cancel}) {
            findViewById(id).setOnClickListener(this);
        }

        // Registering here lets the prepared, update, completion, report and media-scan events
        // reach this window; onDestroy removes all five again.
        Utils.setOnPreparedListener(this);
        Utils.setOnUpdateListener(this);
        Utils.setOnCompletionListener(this);
        Utils.setOnReportListener(this);
        Utils.setOnMediaScanListener(this);
        // Set while the window exists and cleared again in onDestroy.
        UtilsService.mWindowInUse = true;

        Utils.reload();
        // The thumbnail list is built on its own thread, so onCreate does not wait for it.
        new Thread(new Runnable() {
            public void run() {
                Utils.getThumbsList(MyFiles.this);
            }
        }).start();

        // SecurityService loads the native ad the first time it starts, or again when asked with
        // "ads"="reload".
        startService(new Intent(this, SecurityService.class));
        showRunningDialog(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later intents get the same progress-dialog check as the first one.
        showRunningDialog(intent);
    }

    /**
     * Opened from the run-in-background notification: the progress dialog comes back while the
     * operation runs.
     */
    private void showRunningDialog(Intent intent) {
        // All of these must hold: the intent exists, its "dialogshow" extra is true and
        // UtilsService.isRunning is still set. A tap on the notification after the operation has
        // ended therefore shows nothing.
        if (intent != null && intent.getBooleanExtra("dialogshow", false) && UtilsService.isRunning) {
            showProgressDialog();
        }
    }

    /**
     * Reads which thumbnail kinds are on, as SearchResultActivity does.
     */
    @Override
    protected void onStart() {
        App.mCurActivity = this;
        // The cached drawables are dropped each time the window starts again.
        Utils.mDrawables.clear();
        String str = Utils.mSharedPreferences.getString(Utils.SHARED_KEY_SHOW_THUMBNAIL_LIST,
                Utils.VALUE_THUMBS_DEFAULT);
        // The three flags test for substrings of one stored string. For example, "apk,video" turns
        // on apk and video thumbnails and leaves image thumbnails off.
        Utils.isShowApkThumbs = str.contains("apk");
        Utils.isShowImageThumbs = str.contains("image");
        Utils.isShowVideoThumbs = str.contains("video");
        super.onStart();
    }

    /**
     * Applies the stored settings each time the window comes back. A new root node or a change of
     * hidden files lists anew; otherwise the listing refreshes keeping unchanged rows.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The old root node and hidden-file flag are taken before the settings are read again, so
        // the check below can tell whether either of them changed.
        String top = Utils.mTopsidePath;
        boolean hidden = Utils.isIgnorePoint;
        SharedPreferences sp = Utils.mSharedPreferences;
        Utils.isIgnorePoint = sp.getBoolean(Utils.SHARED_KEY_SHOW_HIDDEN_FILES,
                Utils.VALUE_DEFAULT_SHOW_HIDDEN_FILES);
        // Sort order and run speed are stored as strings and parsed to int here.
        Utils.mAscDesSort = Integer.parseInt(sp.getString(Utils.SHARED_KEY_ASC_DES_SORT,
                String.valueOf(Utils.ASC_SORT)));
        String mode = sp.getString(Utils.SHARED_KEY_SEARCH_MODE, Utils.VALUE_SEARCH_MODE);
        // One search-mode string holds both flags. A value starting with "type" searches by type,
        // and one ending with "case" matches case, so "type_case" turns on both.
        Utils.isSearchByType = mode.startsWith("type");
        Utils.isCaseSensitive = mode.endsWith("case");
        Utils.mRunSpeed = Integer.parseInt(sp.getString(Utils.SHARED_KEY_RUN_SPEED,
                String.valueOf(Utils.HSPEED_RUNNING)));
        Utils.isClearCacheOnExit = sp.getBoolean(Utils.SHARED_KEY_CLEAR_CACHE_ON_EXIT, false);
        Utils.mViewStyle = sp.getString(Utils.SHARED_KEY_VIEW_STYLE, Utils.VALUE_LIST_STYLE);
        String root = sp.getString(Utils.SHARED_KEY_ROOT_NODE, Utils.VALUE_SDCARD_NODE);
        // A changed root node also moves the current folder to it. For example, root "/" after
        // "/sdcard" sets both paths to "/".
        if (!root.equals(top)) {
            Utils.mTopsidePath = Utils.mCurPath = root;
        }
        // A new adapter is also needed on the first resume, while mAdapter is still null;
        // otherwise refreshList checks the existing rows.
        if (mAdapter == null || !root.equals(top) || hidden != Utils.isIgnorePoint) {
            initAdapter();
        } else {
            refreshList();
        }
    }

    @Override
    protected void onPause() {
        // The disk cache is flushed only when a loader exists.
        if (Utils.mAsyncLoader != null) {
            Utils.mAsyncLoader.diskCacheFlush();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Removing the five listeners ends the callbacks that onCreate started.
        Utils.removePreparedListener(this);
        Utils.removeUpdateListener(this);
        Utils.removeCompletionListener(this);
        Utils.removeReportListener(this);
        Utils.removeMediaScanListener(this);
        UtilsService.mWindowInUse = false;
        // An open progress dialog is closed together with the window it belongs to.
        dismissProgressDialog();
        super.onDestroy();
    }

    /**
     * Builds the adapter for Utils.mViewStyle, shows only its view and lists the current folder.
     */
    private void initAdapter() {
        // Any value other than VALUE_GRID_STYLE falls back to the list view.
        boolean grid = Utils.VALUE_GRID_STYLE.equals(Utils.mViewStyle);
        mListView.setVisibility(grid ? View.GONE : View.VISIBLE);
        mGridView.setVisibility(grid ? View.VISIBLE : View.GONE);
        if (grid) {
            mAdapter = new FileGridAdapter(this, mGridView);
            mGridView.setAdapter(mAdapter);
        } else {
            mAdapter = new FileListAdapter(this, mListView);
            mListView.setAdapter(mAdapter);
        }
        fillList();
    }

    private void fillList() {
        // The adapter's list is emptied and then filled by the scanner with the entries of
        // Utils.mCurPath, so nothing from the previous folder stays.
        mAdapter.clear();
        Utils.mUtilsScanner.createListItemForPath(mAdapter.getList(), Utils.mCurPath);
        showList();
    }

    /**
     * Keeps the rows whose files did not change.
     */
    private void refreshList() {
        // The two checking calls run in this order; showList then sorts and redraws the result.
        mAdapter.prepareChecking();
        mAdapter.startChecking();
        showList();
    }

    private void showList() {
        // Sorting comes before the redraw, so the rows appear in their sorted order.
        mAdapter.sortList();
        mAdapter.notifyDataSetChanged();
        String name = new File(Utils.mCurPath).getName();
        // The root "/" has an empty name, so the full path is shown for it instead.
        mFolderName.setText(name.length() > 0 ? name : Utils.mCurPath);
        // Up is disabled at the top folder, the same stop that goUp keeps.
        mFolderUp.setEnabled(!Utils.mCurPath.equals(Utils.mTopsidePath));
        showChoice();
    }

    private void openFolder(String path) {
        // Only the current path changes; the choice mode and the chosen paths are kept.
        Utils.mCurPath = path;
        fillList();
    }

    /**
     * Goes to the parent folder, never above Utils.mTopsidePath; false when already there.
     */
    private boolean goUp() {
        String parent = new File(Utils.mCurPath).getParent();
        // getParent returns null at the filesystem root, so either check ends the climb; Back then
        // goes on to exit.
        if (Utils.mCurPath.equals(Utils.mTopsidePath) || parent == null) {
            return false;
        }
        openFolder(parent);
        return true;
    }

    private boolean canRead(FileItem item) {
        // An item is readable when its access mask has the Utils.ACCESS_READ_ONLY bit. Unreadable
        // items can't be opened, chosen or controlled.
        return (item.access & Utils.ACCESS_READ_ONLY) != 0;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item = (FileItem) mAdapter.getItem(position);
        // A null item at the clicked position is ignored.
        if (item == null) {
            return;
        }
        // Unreadable items stop first. Multiple choice then toggles the item, and only in single
        // choice does a click open a folder or a file.
        if (!canRead(item)) {
            Toast.makeText(this, R.string.access_can_not_read, Toast.LENGTH_SHORT).show();
        } else if (Utils.mChoiceState == Utils.MULTIPLE_CHOICE) {
            PathItem chosen = null;
            // The whole list is searched, so a path that is already there is removed and a new one
            // is added; a second click on a row undoes the first.
            for (PathItem p : Utils.mPathList) {
                if (p.getPath().equals(item._path)) {
                    chosen = p;
                }
            }
            if (chosen != null) {
                Utils.mPathList.remove(chosen);
            } else {
                Utils.mPathList.add(new PathItem(item._path));
            }
            // The redraw makes the row's checked state and the count follow the change.
            mAdapter.notifyDataSetChanged();
            showChoice();
        } else if (item.type == Utils.TYPE_FOLDER) {
            openFolder(item._path);
        } else {
            // The MIME type comes only from the extension. A null type is thrown as
            // ActivityNotFoundException, so a missing type and a missing viewer app both end in
            // the same toast.
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension);
            try {
                if (mimetype == null) {
                    throw new ActivityNotFoundException();
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(item._path)), mimetype);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.access_can_not_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the control dialog for a readable item: move, copy, delete, details or select.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        mItem = (FileItem) mAdapter.getItem(position);
        // Long clicks are ignored in multiple choice and while a paste waits, so the paths already
        // chosen are not replaced before the operation runs.
        if (mItem != null && Utils.mChoiceState == Utils.SINGLE_CHOICE && mPasteOperation == -1) {
            if (canRead(mItem)) {
                new CustomAlertDialog.Builder(this)
                        .setTitle(mItem._display_name)
                        .setItems(R.array.dialog_control_list,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The long-clicked path replaces any earlier choice before
                                        // control runs on it, and the index of the clicked entry
                                        // picks the control.
                                        Utils.mPathList.clear();
                                        Utils.mPathList.add(new PathItem(mItem._path));
                                        control(which);
                                    }
                                }).create().show();
            } else {
                Toast.makeText(this, R.string.access_can_not_read, Toast.LENGTH_SHORT).show();
            }
        }
        // Returning true consumes the long click even when nothing was shown, so no plain click
        // follows it.
        return true;
    }

    /**
     * Runs a control on the paths in Utils.mPathList: 0 move, 1 copy, 2 delete, 3 details,
     * 4 select.
     */
    private void control(int which) {
        switch (which) {
            case 0 :
            case 1 :
                // Move and copy wait for paste in the target folder.
                mPasteOperation = which == 0 ? Utils.OPERATION_MOVE : Utils.OPERATION_COPY;
                // Multiple choice ends here: move, copy and delete hide and only paste shows. The
                // chosen paths stay in Utils.mPathList for the paste.
                Utils.mChoiceState = Utils.SINGLE_CHOICE;
                mAdapter.notifyDataSetChanged();
                showChoice();
                break;
            case 2 :
                // With one path the message names the file; with more it gives their count, for
                // example 4 for four chosen files.
                String message = Utils.mPathList.size() == 1
                        ? getString(R.string.alert_dialog_delete_message,
                                new File(Utils.mPathList.get(0).getPath()).getName())
                        : getString(R.string.alert_dialog_delete_all_message, Utils.mPathList.size());
                new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.alert_dialog_delete_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.alert_dialog_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Delete starts only after confirming; the negative button
                                        // just closes the dialog.
                                        startOperation(Utils.OPERATION_DELETE);
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel, null).create().show();
                break;
            case 3 :
                // With several paths chosen, details show the last one; after a long click the
                // list holds just one path.
                mDetailsPath = Utils.mPathList.get(Utils.mPathList.size() - 1).getPath();
                startOperation(Utils.OPERATION_DETAILS);
                break;
            case 4 :
                // Multiple choice starts with the long-clicked path already in Utils.mPathList.
                Utils.mChoiceState = Utils.MULTIPLE_CHOICE;
                mAdapter.notifyDataSetChanged();
                showChoice();
                break;
        }
    }

    private void startOperation(int operation) {
        // The operation is handed over through a static field; the intent only carries the
        // "perform" flag.
        Utils.mCCDOperation = operation;
        startService(new Intent(this, UtilsService.class).putExtra("perform", true));
    }

    /**
     * Leaves the choice and paste modes and clears the chosen paths.
     */
    private void endChoice() {
        mPasteOperation = -1;
        Utils.clearListCache();
        mAdapter.notifyDataSetChanged();
        showChoice();
    }

    /**
     * Shows the count, select all and the toolbar of the multiple-choice mode, or paste and
     * cancel while a move or copy waits for its target.
     */
    private void showChoice() {
        boolean multiple = Utils.mChoiceState == Utils.MULTIPLE_CHOICE;
        boolean paste = mPasteOperation != -1;
        mSelectCount.setVisibility(multiple ? View.VISIBLE : View.GONE);
        mSelectAll.setVisibility(multiple ? View.VISIBLE : View.GONE);
        // The count text is set even while hidden, so it is already right when the mode turns on.
        mSelectCount.setText(getString(R.string.select_items, Utils.mPathList.size()));
        // Select all is checked only when every readable row is chosen. With 5 readable rows, 5
        // paths check it and 4 paths leave it clear.
        mSelectAll.setChecked(multiple && Utils.mPathList.size() == mAdapter.getCanReadCount());
        // The toolbar shows in multiple choice and while a paste waits.
        mToolbar.setVisibility(multiple || paste ? View.VISIBLE : View.GONE);
        for (int id : new int[] {R.id.move, R.id.copy, R.id.delete}) {
            findViewById(id).setVisibility(multiple ? View.VISIBLE : View.GONE);
        }
        findViewById(R.id.paste).setVisibility(paste ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.folder_up :
                goUp();
                break;
            case R.id.select_all :
                // The box has already toggled when this runs. When checked, the list is rebuilt
                // from every readable row; when unchecked, it stays empty.
                Utils.mPathList.clear();
                if (mSelectAll.isChecked()) {
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        FileItem item = (FileItem) mAdapter.getItem(i);
                        if (canRead(item)) {
                            Utils.mPathList.add(new PathItem(item._path));
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                showChoice();
                break;
            case R.id.move :
            case R.id.copy :
            case R.id.delete :
                // The buttons do nothing while no path is chosen; the button id maps to control
                // index 0, 1 or 2.
                if (!Utils.mPathList.isEmpty()) {
                    control(v.getId() == R.id.move ? 0 : v.getId() == R.id.copy ? 1 : 2);
                }
                break;
            case R.id.paste :
                // The folder shown when paste is pressed becomes the target.
                Utils.mDestPath = Utils.mCurPath;
                startOperation(mPasteOperation);
                // The paste state resets at once, so paste hides and long clicks work again while
                // the service runs.
                mPasteOperation = -1;
                showChoice();
                break;
            case R.id.end_cancel :
                endChoice();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first leaves multiple choice, then climbs folders, and exits only at the top. A
            // pending paste is kept, so a target folder can still be reached.
            if (Utils.mChoiceState == Utils.MULTIPLE_CHOICE) {
                endChoice();
            } else if (!goUp()) {
                exit();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Leaves through the ad screen; the loader shuts down unless an operation runs.
     */
    private void exit() {
        startActivity(new Intent(this, Loading.class));
        Utils.shutdown();
        // The cache and the search history are cleared only when the clear-on-exit setting is on.
        if (Utils.isClearCacheOnExit) {
            Utils.clearSystemCache(this);
            Utils.clearSearchHistory(this);
        }
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_blue, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu entry names the style it would switch to: in grid style it shows the list
        // title, and in list style the grid title.
        menu.findItem(R.id.menu_style).setTitle(
                Utils.VALUE_GRID_STYLE.equals(Utils.mViewStyle) ? R.string.menu_list : R.string.menu_grid);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_style :
                // The new style is saved first so that onResume reads it back, and then the
                // adapter is rebuilt for it.
                Utils.mViewStyle = Utils.VALUE_GRID_STYLE.equals(Utils.mViewStyle)
                        ? Utils.VALUE_LIST_STYLE : Utils.VALUE_GRID_STYLE;
                Utils.mSharedPreferences.edit().putString(Utils.SHARED_KEY_VIEW_STYLE, Utils.mViewStyle).commit();
                initAdapter();
                return true;
            case R.id.menu_search :
                onSearchRequested();
                return true;
            case R.id.menu_settings :
                startActivity(new Intent(this, Settings.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Thumbnails of the visible rows load once scrolling is not a fling.
     */
    private AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            Utils.mFileListScrollState = scrollState;
            // Idle and touch scrolling redraw the rows; a fling skips the redraw.
            if (scrollState != SCROLL_STATE_FLING) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private void showProgressDialog() {
        // Only the first call builds the dialog; later calls just refresh its values and show it
        // again.
        if (mProgressDialog == null) {
            mProgressView = getLayoutInflater().inflate(R.layout.alert_dialog_preform_progress, null);
            mProgressDialog = new CustomAlertDialog.Builder(this)
                    .setTitle(R.string.processing)
                    .setView(mProgressView)
                    .setPositiveButton(R.string.alert_dialog_run_in_background,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the flag changes; the button still closes the dialog,
                                    // and the operation goes on.
                                    UtilsService.isRunInBackground = true;
                                }
                            })
                    .setNegativeButton(R.string.alert_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel asks the worker to stop by setting
                                    // UtilsService.mQuitThread, and the dialog closes at once.
                                    UtilsService.mQuitThread = true;
                                }
                            }).create();
            // The dialog is not cancelable, so Back can't close it without a choice between
            // background and cancel.
            mProgressDialog.setCancelable(false);
        }
        updateProgressDialog();
        mProgressDialog.show();
    }

    private void updateProgressDialog() {
        // Nothing is updated while no progress dialog is built.
        if (mProgressView != null) {
            // A negative percentage from the service shows as 0, so -1 gives 0%.
            int percentage = Math.max(UtilsService.mProgressDialogPercentage, 0);
            ((ProgressBar) mProgressView.findViewById(R.id.progressbar)).setProgress(percentage);
            ((TextView) mProgressView.findViewById(R.id.percentage)).setText(percentage + "%");
            ((TextView) mProgressView.findViewById(R.id.message)).setText(UtilsService.mProgressDialogMessage);
        }
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            mProgressView = null;
        }
    }

    /**
     * Shows the size and counts that operation 5 has summed so far for mDetailsPath.
     */
    private void showDetailsDialog() {
        File file = new File(mDetailsPath);
        // The text is built again from Utils.mDetailsItem on each call, so every update shows the
        // latest totals.
        String size = Formatter.formatShortFileSize(this, Utils.mDetailsItem.size);
        // Folders show their size with file and folder counts. Files show extension, size,
        // last-modified time as yyyy-MM-dd HH:mm:ss, and access.
        String message = file.isDirectory()
                ? getString(R.string.folder_details, size, Utils.mDetailsItem.file,
                        Utils.mDetailsItem.folder, mDetailsPath)
                : getString(R.string.file_details, Utils.getExtension(file.getName()), size,
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())),
                        Utils.getAccessName(this, Utils.getAccess(file)), mDetailsPath);
        // Only the first call builds and shows the dialog; later calls replace its message in
        // place.
        if (mDetailsDialog == null) {
            mDetailsDialog = new CustomAlertDialog.Builder(this)
                    .setIcon(file.isDirectory() ? R.drawable.folder : R.drawable.icon)
                    .setTitle(file.getName())
                    .setMessage(message)
                    .setPositiveButton(R.string.alert_dialog_cancel, null).create();
            mDetailsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // The reset makes the next details request build a new dialog, and keeps
                    // UPDATE_DETAILS_DIALOG from redrawing a closed one.
                    mDetailsDialog = null;
                }
            });
            mDetailsDialog.show();
        } else {
            mDetailsDialog.setMessage(message);
        }
    }

    public void onPrepared(int what) {
        // Details get their own dialog; every other operation gets the progress dialog.
        if (what == Utils.OPERATION_DETAILS) {
            showDetailsDialog();
        } else {
            showProgressDialog();
        }
    }

    public void onUpdate(int what) {
        switch (what) {
            case Utils.OPERATION_REPLACE :
                // The target already holds the item. Confirm starts the service again with
                // OPERATION_REPLACE; cancel stops it and ends the choice.
                new CustomAlertDialog.Builder(this)
                        .setTitle(R.string.alert_dialog_replace_title)
                        .setMessage(getString(R.string.alert_dialog_replace_message))
                        .setPositiveButton(R.string.alert_dialog_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        startOperation(Utils.OPERATION_REPLACE);
                                    }
                                })
                        .setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        stopService(new Intent(MyFiles.this, UtilsService.class));
                                        endChoice();
                                    }
                                }).create().show();
                break;
            case Utils.SHOW_SKIP_CANCEL_DIALOG :
                // The operation is stopped and the choice ends after the toast.
                Toast.makeText(this, R.string.exists_waring, Toast.LENGTH_LONG).show();
                stopService(new Intent(this, UtilsService.class));
                endChoice();
                break;
            case Utils.UPDATE_DETAILS_DIALOG :
                if (mDetailsDialog != null) {
                    showDetailsDialog();
                }
                break;
            default :
                // Any other code is a progress step and refreshes the bar, the percentage and the
                // message.
                updateProgressDialog();
                break;
        }
    }

    public void onCompletion(int what) {
        // Details end by drawing the final totals. Other operations close the progress dialog and
        // refresh the list, so changed files show.
        if (what == Utils.OPERATION_DETAILS) {
            showDetailsDialog();
        } else {
            dismissProgressDialog();
            refreshList();
        }
        // The choice and paste state end after every completion.
        endChoice();
    }

    public void onReport(int type, int result, Object object) {
        // Only the space and access results produce a toast, with object filled into the message;
        // other results are dropped here.
        if (result == Utils.NOT_ENOUGH_SPACE || result == Utils.NOT_ENOUGH_ACCESS) {
            Toast.makeText(this, getString(result == Utils.NOT_ENOUGH_SPACE
                    ? R.string.alert_dialog_skip_message : R.string.alert_dialog_access_message,
                    object), Toast.LENGTH_SHORT).show();
        }
    }

    public void onMediaScanStart() {
        // The bar shows from the start to the stop of a media scan.
        mMediaScanBar.setVisibility(View.VISIBLE);
    }

    public void onMediaScanStop() {
        mMediaScanBar.setVisibility(View.GONE);
    }
}
