/*
 * copy mirrors a folder tree into the emulated sdcard before the activity is built. start then
 * idles the main looper to let the first listing settle. It reads the rows from the grid or the
 * list view, whichever the current Utils.mViewStyle selects.
 */
package com.obvilor.myfiles;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.obvilor.myfiles.common.FileItem;
import com.obvilor.myfiles.utils.Formatter;
import com.obvilor.myfiles.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start: runs MyFiles under Robolectric doing only the host's part (external storage mounted,
 * the files of -Dstart.folder copied into it), prints each row the list shows and saves a PNG of
 * the window as target/myfiles.png. Run with: mvn -B -ntp test -Pstart -Dstart.folder=DIR
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartMyFiles {

    /**
     * Recurses through folders, creating each with mkdirs. Files overwrite existing ones, so
     * running again over the same sdcard does not fail.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File f : from.listFiles()) {
                copy(f, new File(to, f.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An empty default means nothing is copied and the sdcard stays as it is.
        String folder = System.getProperty("start.folder", "");
        if (folder.length() > 0) {
            copy(new File(folder), new File(Utils.LONG_SDCARD_PATH));
        }
        MyFiles activity = Robolectric.buildActivity(MyFiles.class).setup().get();
        // 20 rounds of idle plus 50 ms of real sleep, about 1 s, for background loading to post
        // its results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        View decor = activity.getWindow().getDecorView();
        AbsListView list = (AbsListView) activity.findViewById(
                Utils.VALUE_GRID_STYLE.equals(Utils.mViewStyle) ? R.id.file_gridview : R.id.file_listview);
        ListAdapter adapter = list.getAdapter();
        System.out.println("MyFiles: " + Utils.mCurPath);
        for (int i = 0; i < adapter.getCount(); i++) {
            FileItem item = (FileItem) adapter.getItem(i);
            System.out.println("  " + item._display_name
                    + (item.type == Utils.TYPE_FOLDER ? "/" : "  " + Formatter.formatShortFileSize(activity, item.size)));
        }
        // The qualifiers describe a 360×640 dp screen at xhdpi's 2× density, i.e. 720×1280 px. The
        // bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/myfiles.png");
        FileOutputStream out = new FileOutputStream(png);
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Window saved as " + png.getAbsolutePath());
    }
}
