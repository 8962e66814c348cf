/*
 * Drives MyFiles' file operations end to end under Robolectric. Each test builds a small tree
 * under the top folder, starts the activity, and picks items through the long-click control dialog
 * or the multi-select bar. It then plays the host by starting the requested UtilsService itself
 * and stepping the main looper until the worker finishes. Progress, running and choice state live
 * in static fields of UtilsService and Utils, so setUp resets the flags each test depends on.
 * Assertions check the files on disk and the dialogs, toasts and notifications the operation
 * leaves behind.
 */
package com.obvilor.myfiles;

import static com.obvilor.myfiles.MyFilesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obvilor.myfiles.service.UtilsService;
import com.obvilor.myfiles.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OperationsTest {

    @org.junit.After
    public void tearDown() {
        destroyStarted();
    }


    /**
     * The controller is kept so tests that add files after start can run pause().resume() before
     * long-clicking those files by name.
     */
    private org.robolectric.android.controller.ActivityController<MyFiles> controller;
    private MyFiles activity;
    /**
     * a is the source folder with a nested file; b starts empty and is the usual paste target.
     */
    private File a, b;

    @Before
    public void setUp() throws IOException {
        resetTop();
        // Fake disk figures for the sdcard path, so space checks made before a copy see the
        // volume. The mem.bin test registers b separately to make it look like a second volume.
        ShadowStatFs.registerStats(Utils.LONG_SDCARD_PATH, 1000000, 500000, 500000);
        // Both flags are statics that outlive a test, so they are cleared before each one.
        UtilsService.isRunning = false;
        UtilsService.isRunInBackground = false;
        a = new File(top(), "a");
        b = new File(top(), "b");
        // The sizes are used later: folder a holds 10 + 20 = 30 bytes, which the details test
        // expects as "30 B", and x.txt's 30 bytes identify the source copy after a replace.
        write(a, "one.txt", 10);
        write(new File(a, "sub"), "deep.txt", 20);
        b.mkdirs();
        write(top(), "x.txt", 30);
        controller = start(MyFiles.class);
        activity = controller.get();
    }

    /**
     * Polls up to 400 rounds. Each round advances the main looper clock by 10 ms and sleeps 10 ms
     * of real time so the service's worker thread can progress, giving a cap of about 4 s. The
     * condition is checked once more after the loop, so a timeout fails with "timed out".
     */
    static void idleUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    /** The host's part: runs the UtilsService start the app asked for. */
    private UtilsService runService() throws Exception {
        Intent intent;
        // Skips any other services the activity started first and stops at the first UtilsService
        // intent.
        do {
            intent = shadowOf(activity).getNextStartedService();
        } while (!UtilsService.class.getName().equals(intent.getComponent().getClassName()));
        // Robolectric only records startService calls, so the service is built with the captured
        // intent and onStartCommand is called directly.
        UtilsService service = Robolectric.buildService(UtilsService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    private void runToCompletion() throws Exception {
        runService();
        // Both conditions are required, because the worker quitting and the running flag clearing
        // are separate steps.
        idleUntil(() -> UtilsService.mQuitThread && !UtilsService.isRunning);
        // A final idle runs whatever the worker posted to the main thread as it finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int position(String name) {
        ListView lv = list(activity);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Matches on the display name, not the path, so only names in the current folder can
            // be found.
            if (((com.obvilor.myfiles.common.FileItem) lv.getAdapter().getItem(i))._display_name.equals(name)) {
                return i;
            }
        }
        // A missing name fails the test with that name as the message.
        throw new AssertionError(name);
    }

    /** Long-clicks an item and picks a control: 0 move, 1 copy, 2 delete, 3 details, 4 select. */
    private void control(String name, int which) {
        // A null view is enough because the long-click handler works from the position. The
        // control dialog's items are a ListView, and its row index selects the action.
        activity.onItemLongClick(list(activity), null, position(name), 0);
        ListView items = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        items.performItemClick(null, which, which);
    }

    private AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void clickButton(int which) {
        latestAlert().getButton(which).performClick();
        // Idling after the click runs the work that the button handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void selectSeveralTogglesChoicesSelectsAllReadableAndShowsTheCount() {
        // Choosing "select" enters multiple choice with a already checked.
        control("a", 4);
        assertEquals(Utils.MULTIPLE_CHOICE, Utils.mChoiceState);
        ListView lv = list(activity);
        View row = lv.getAdapter().getView(position("a"), null, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check).getVisibility());
        assertTrue(((CheckBox) row.findViewById(R.id.check)).isChecked());
        // Clicking a row in multiple choice toggles it: x.txt is added (2 chosen), and clicking a
        // again drops a, so x.txt is left first.
        lv.performItemClick(null, position("x.txt"), 0);
        assertEquals(2, Utils.mPathList.size());
        lv.performItemClick(null, position("a"), 0);
        assertEquals(new File(top(), "x.txt").getPath(), Utils.mPathList.get(0).getPath());
        press(R.id.select_all); // a, b, x.txt and the disk cache's Android folder
        assertEquals(4, Utils.mPathList.size());
        assertEquals(activity.getString(R.string.select_items, 4),
                ((TextView) activity.findViewById(R.id.select_count)).getText().toString());
        // Cancelling returns to single choice and empties the chosen list.
        press(R.id.end_cancel);
        assertEquals(Utils.SINGLE_CHOICE, Utils.mChoiceState);
        assertTrue(Utils.mPathList.isEmpty());
    }

    @Test
    public void copyPastesChosenItemsWithCopyNamesAndShowsProgress() throws Exception {
        control("a", 4);
        list(activity).performItemClick(null, position("x.txt"), 0);
        // After "copy" the paste button is shown. The next click on b opens it, so the paste lands
        // inside b.
        press(R.id.copy);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.paste).getVisibility());
        list(activity).performItemClick(null, position("b"), 0);
        press(R.id.paste);
        runToCompletion();
        assertTrue(new File(b, "a/sub/deep.txt").isFile());
        assertEquals(30, new File(b, "x.txt").length());
        // The progress dialog is recognised by its percentage view among all dialogs shown.
        assertNotNull(ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.findViewById(R.id.percentage) != null).findFirst().orElse(null));

        // the same file again lands as "(Copy1)"
        Utils.mPathList.add(new com.obvilor.myfiles.common.PathItem(new File(b, "x.txt").getPath()));
        // The UI is bypassed here: the chosen path, destination and operation are set in Utils
        // directly, and the service is started with the "perform" extra. The name x.txt already
        // exists in b, so the copy gets the "(Copy1)" suffix.
        Utils.mDestPath = b.getPath();
        Utils.mCCDOperation = Utils.OPERATION_COPY;
        activity.startService(new Intent(activity, UtilsService.class).putExtra("perform", true));
        runToCompletion();
        assertTrue(new File(b, "x(Copy1).txt").isFile());
    }

    @Test
    public void copyRefusesATargetInsideASourceButNotASiblingNamedLikeIt() throws Exception {
        // Copy a, then open a itself and paste into it: the target is inside the source.
        control("a", 1);
        list(activity).performItemClick(null, position("a"), 0);
        press(R.id.paste);
        runService();
        // The refusal shows a toast, creates no a/a, and the service is stopped.
        idleUntil(() -> activity.getString(R.string.exists_waring).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new File(a, "a").exists());
        assertEquals(UtilsService.class.getName(),
                shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        // a2 is a sibling whose path ".../a2" starts with the string ".../a". The copy must treat
        // it as a separate folder and succeed.
        new File(top(), "a2").mkdirs();
        // The first paste left the view inside a, so go back to the top before choosing again.
        press(R.id.folder_up);
        control("a", 1);
        list(activity).performItemClick(null, position("a2"), 0);
        press(R.id.paste);
        runToCompletion();
        assertTrue(new File(top(), "a2/a/sub/deep.txt").isFile());
    }

    @Test
    public void copyOrMoveOfAFileWhoseReadFailsKeepsNoPartialFile() throws Exception {
        // Reading the process's memory from address 0 fails at once.
        File bad = new File(top(), "mem.bin");
        java.nio.file.Files.createSymbolicLink(bad.toPath(), new File("/proc/self/mem").toPath());
        // Pausing and resuming makes mem.bin appear in the list before it is long-clicked by name.
        controller.pause().resume();
        control("mem.bin", 1);
        list(activity).performItemClick(null, position("b"), 0);
        press(R.id.paste);
        runToCompletion();
        // The failed read must leave no file of that name in b.
        assertFalse(new File(b, "mem.bin").exists());

        // b as another volume: the move copies, then keeps the source
        ShadowStatFs.registerStats(b.getPath(), 2000000, 500000, 500000);
        press(R.id.folder_up);
        control("mem.bin", 0);
        list(activity).performItemClick(null, position("b"), 0);
        press(R.id.paste);
        runToCompletion();
        assertFalse(new File(b, "mem.bin").exists());
        assertTrue(java.nio.file.Files.isSymbolicLink(bad.toPath()));
    }

    @Test
    public void serviceStartedWithNoOperationStopsItself() {
        // The service is built with no intent; a null intent must make it stop itself.
        UtilsService service = Robolectric.buildService(UtilsService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void moveAsksToReplaceThenReplacesAndMergesFolders() throws Exception {
        // b already holds x.txt (5 bytes) and a/old.txt, so both chosen items clash with the
        // target.
        write(b, "x.txt", 5);
        write(new File(b, "a"), "old.txt", 5);
        control("a", 4);
        list(activity).performItemClick(null, position("x.txt"), 0);
        press(R.id.move);
        list(activity).performItemClick(null, position("b"), 0);
        press(R.id.paste);
        runService();
        // The worker raises the replace question on the main thread; wait until that alert is
        // showing.
        idleUntil(() -> latestAlert() != null && activity.getString(R.string.alert_dialog_replace_message)
                .equals(shadowOf(latestAlert()).getMessage().toString()));
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Utils.OPERATION_REPLACE, Utils.mCCDOperation);
        runToCompletion();
        // x.txt now has the source's 30 bytes, and folder a is merged: old.txt is kept beside the
        // moved sub/deep.txt. Both sources are gone.
        assertEquals(30, new File(b, "x.txt").length());
        assertTrue(new File(b, "a/old.txt").isFile());
        assertTrue(new File(b, "a/sub/deep.txt").isFile());
        assertFalse(a.exists());
        assertFalse(new File(top(), "x.txt").exists());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheTree() throws Exception {
        // Delete asks first; the confirmation message carries the item's name.
        control("a", 2);
        AlertDialog confirm = latestAlert();
        assertEquals(activity.getString(R.string.alert_dialog_delete_message, "a"),
                shadowOf(confirm).getMessage().toString());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        runToCompletion();
        assertFalse(a.exists());
        assertEquals("b x.txt", names(activity));
    }

    @Test
    public void detailsShowSizeAndCounts() throws Exception {
        // Details also run through the service; the result appears as the latest alert's message.
        control("a", 3);
        runToCompletion();
        assertEquals(activity.getString(R.string.folder_details, "30 B", 2, 2, a.getPath()),
                shadowOf(latestAlert()).getMessage().toString());
    }

    @Test
    public void runInBackgroundNotifiesReopensAndCancelDropsThePartialFile() throws Exception {
        // An 8 MiB file keeps the copy running long enough to switch it to the background and then
        // cancel it.
        write(top(), "big.bin", 8 * 1024 * 1024);
        controller.pause().resume();
        Utils.mRunSpeed = Utils.LSPEED_RUNNING;
        control("big.bin", 1);
        list(activity).performItemClick(null, position("b"), 0);
        press(R.id.paste);
        runService();
        // Waits for the progress dialog, identified by its percentage view, to be showing.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.percentage) != null);
        // The positive button sends the job to the background, which sets isRunInBackground.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(UtilsService.isRunInBackground);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the copy has created its target and exactly one notification is posted.
        idleUntil(() -> new File(b, "big.bin").exists() && shadowOf(nm).size() == 1);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's content intent carries "dialogshow". Delivering it through
        // onNewIntent brings the progress dialog back.
        Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(reopen.getBooleanExtra("dialogshow", false));

        activity.onNewIntent(reopen);
        assertTrue(latestAlert().isShowing());
        // The negative button cancels; once the service stops, the partly written big.bin must be
        // gone.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        idleUntil(() -> !UtilsService.isRunning);
        assertFalse(new File(b, "big.bin").exists());
    }

    @Test
    public void mediaScanAfterDeleteShowsTheBusyIndicatorThenHidesIt() throws Exception {
        control("x.txt", 2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        runService();
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Tasks run one at a time until x.txt is deleted, so the later states of the busy
        // indicator are not skipped.
        for (int i = 0; i < 400 && new File(top(), "x.txt").exists(); i++) {
            looper.runOneTask();
            Thread.sleep(10);
        }
        Thread.sleep(300); // the worker posts the completion, then the scan's start and end
        View bar = activity.findViewById(R.id.progressbar);
        boolean shown = false;
        // Steps up to 50 tasks, noting whether the progress bar was ever visible, and stops once
        // it has been seen and then hidden again. A plain idle could run both posts at once and
        // miss the visible state.
        for (int i = 0; i < 50 && !(shown && bar.getVisibility() == View.GONE); i++) {
            looper.runOneTask();
            shown |= bar.getVisibility() == View.VISIBLE;
        }
        assertTrue(shown);
        assertEquals(View.GONE, bar.getVisibility());
    }
}
