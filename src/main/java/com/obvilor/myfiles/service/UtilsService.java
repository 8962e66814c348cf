/*
 * Runs file copy, move, delete and size-details jobs on background threads inside a started
 * Android service, and reports their progress through Utils callbacks and an optional status-bar
 * notification. onStartCommand passes the operation in Utils.mCCDOperation to a worker thread. The
 * worker posts PERFORM_PREPARED, waits until a second thread has measured the job (mCalcElapsed
 * leaves -1), then walks Utils.mPathList and posts a report for each step. EventHandler, on the
 * looper the service was created on, turns those messages into percentages, self-rescheduling
 * updates and callbacks; on PERFORM_COMPLETE it resets shared state and stops the service. Threads
 * coordinate mostly through static fields here and in Utils, so mQuitThread, isRunning and the
 * Utils lists are shared by every thread involved.
 */
package com.obvilor.myfiles.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.RemoteViews;

import com.obvilor.myfiles.MyFiles;
import com.obvilor.myfiles.R;
import com.obvilor.myfiles.common.FileInfo;
import com.obvilor.myfiles.common.MoveItem;
import com.obvilor.myfiles.common.PathItem;
import com.obvilor.myfiles.utils.MediaFile;
import android.webkit.MimeTypeMap;
import com.obvilor.myfiles.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UtilsService extends Service
{
	private final String TAG = getClass().getSimpleName();
	/**
	 * Buffer sizes in bytes for the copy loops: HMB is 512 KiB, QMB 256 KiB, HQM 128 KiB, MB1 1
	 * MiB and MB2 2 MiB, the unthrottled foreground size.
	 */
	public static final int HMB = 512*1024;
	public static final int QMB = 256*1024;	
	public static final int HQM = 128*1024;
	public static final int MB1 = 1024*1024;
    public static final int MB2 = 2048*1024;
	
	/**
	 * Total-size thresholds in bytes that calculateSizeByThread uses to choose mUpdateInterval.
	 */
	private static final int MB5  = 5*1024*1024;
	private static final int MB10 = 10*1024*1024;
	private static final int MB20 = 20*1024*1024;
	private static final int MB50 = 50*1024*1024;
	
	/**
	 * Message codes for EventHandler; workers send them through postEventFromPerform with an
	 * operation or update code in arg1.
	 */
	private static final int PERFORM_PREPARED	 = 1;
    private static final int PERFORM_COMPLETE    = 2;
    private static final int PERFORM_UPDATE      = 3;
    private static final int PERFORM_REPORT_RECORDER   = 4;
    private static final int PERFORM_SCANING       = 5;
    private static final int PERFORM_LOADING       = 6;
    private static final int NotificationId      = 10010;
	
	/**
	 * Delays in milliseconds: workers and the PREPARED loop poll mCalcElapsed every
	 * DELAY_SHORT_MILLIS, and most progress updates repost every DELAY_LONG_MILLIS.
	 */
	private static final long DELAY_SHORT_MILLIS = 100;
	private static final long DELAY_LONG_MILLIS = 250;
    
	/**
	 * Progress text and percentage, public static and written on the handler thread by the
	 * prepared, update and report paths; the percentage stays -1 until a job is first prepared.
	 */
	public static String  mProgressDialogMessage;
	public static int     mProgressDialogPercentage = -1;
	/**
	 * isRunning keeps a second worker from starting while one is active: each worker checks it
	 * first and clears it just before posting PERFORM_COMPLETE. isRunInBackground switches the
	 * copy loops to throttled speeds and turns on the notification.
	 */
	public static boolean isRunning      = false;
	public static boolean isRunInBackground = false;
    /**
     * mQuitThread is the stop signal every recursive walk and copy loop polls. performOperation
     * clears it and completeCallbackInfo sets it, so completion or a storage broadcast makes
     * running loops return at their next check.
     */
    public static boolean mQuitThread    = true;
    public static boolean mWindowInUse   = false;	
    /**
     * Raised when a deleted or moved-away path contains the package string tested below; the job
     * then calls diskCacheRepair once at its end.
     */
    public static boolean mCacheDeleted  = false;
    public static boolean mMountedInService     = false;

	/**
	 * Partial wake lock held from onCreate to onDestroy, so the CPU keeps running a job while the
	 * screen is off.
	 */
	private PowerManager.WakeLock mWakeLock;
    /**
     * Free bytes at the destination when a copy was prepared; getCopyPercentage measures progress
     * as the change from this value.
     */
    private long mStartSpace;	
	private EventHandler mEventHandler;
    private NotificationManager mNotificationManager;
    private BroadcastReceiver mUnmountReceiver;
	/**
	 * Current copy buffer size and per-chunk sleep. They are static, rewritten by the copy loops
	 * after every chunk, and set back to 2 MiB and 0 ms by completeCallbackInfo.
	 */
	private static int mMemory = MB2;
	private static long mSleepTime = 0;
	// -1 until the background size/list calculation has finished
	private long mCalcElapsed = -1;
	/**
	 * Delay in ms between copy-percentage refreshes, chosen from the total size once it is known.
	 */
	private long mUpdateInterval = 100;
	/**
	 * True from a worker's start until its first PERFORM_PREPARED is handled, so the measuring
	 * thread is started only once per job.
	 */
	private boolean isInitialization = false;
	private ContentResolver mContentResolver = null;
    /**
     * mMoveByCopy is set by initMove when source and destination report different total space, and
     * sends performMove down the copy-then-delete path. mNotied stops updateNotification from
     * reposting while the notification is indeterminate.
     */
    private boolean mMoveByCopy = false;	
    private boolean mNotied     = false;
	/**
	 * Registers the storage listener, takes the wake lock, removes the progress notification
	 * unless a job is marked as running in the background, then builds the event handler.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		registerExternalStorageListener();
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        if (mWakeLock != null)
        {
            mWakeLock.acquire();
        }
        if (!isRunInBackground)
        {
            mNotificationManager.cancel(NotificationId);
        }
		if (mContentResolver == null)
		{
			mContentResolver = getContentResolver();
		}
		Initialization();
	}
	
	/**
	 * Binds EventHandler to the current thread's looper, falling back to the main looper; with
	 * neither, mEventHandler stays null and postEventFromPerform drops every message. onCreate
	 * runs on the main thread, so the main looper is the one found.
	 */
	private void Initialization()
	{
        Looper looper = Looper.myLooper();
        if (looper != null)
        {
            mEventHandler = new EventHandler(this, looper);
        }
        else
        {
            looper = Looper.getMainLooper();
            if (looper != null)
            {
                mEventHandler = new EventHandler(this, looper);
            }
            else
            {
                mEventHandler = null;
            }
        }
	}
	
	/**
	 * Releases the receiver and wake lock taken in onCreate; reached after EventHandler calls
	 * stopSelf on completion, or after onStartCommand stops a start that carries no job.
	 */
	@Override
	public void onDestroy()
	{
        if (mUnmountReceiver != null)
        {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }		
        if (mWakeLock != null)
        {
            mWakeLock.release();
            mWakeLock = null;
        }
		super.onDestroy();
	}

	/**
	 * Started-only service: binding returns no interface, so all control goes through
	 * onStartCommand and the static fields.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{		
		return false;
	}

	@Override
	public void onRebind(Intent intent)
	{
	}

	/**
	 * A job runs only when the start intent carries a true boolean extra named perform; which job
	 * comes from Utils.mCCDOperation, set before the start. START_STICKY asks the system to
	 * restart the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null && intent.getExtras() != null)
		{
			if (intent.getExtras().getBoolean("perform"))
			{
				performOperation();
				return START_STICKY;
			}
		}
		// With no operation to run (a restart with a null intent), the service and its wake
		// lock are released at once.
		stopSelf(startId);
		return START_STICKY;
	}

    /**
     * Treats media checking, mounted and unmounted broadcasts as the end of the job through
     * completeCallbackInfo, which raises mQuitThread so running loops stop. It is registered once,
     * and onDestroy unregisters it.
     */
    public void registerExternalStorageListener()
    {
        if (mUnmountReceiver == null)
        {
            mUnmountReceiver = new BroadcastReceiver()
        	{				
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_CHECKING) || action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED))
                    {
                        completeCallbackInfo();
                    }
                }
        	};
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            // These broadcasts carry a file: data URI, and a filter with no data scheme does not
            // match intents that have data, so without this line the receiver would never fire.
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }
	
	/**
	 * Dispatches the pending operation. Copy and move run their checks on the calling thread
	 * first; the other operations start their worker directly. An unknown code does nothing except
	 * leave mQuitThread cleared.
	 */
	public void performOperation()
	{
		mQuitThread = false;		
		switch (Utils.mCCDOperation)
		{
            case Utils.OPERATION_MOVE:
                initMove();
                break;
            case Utils.OPERATION_COPY:
                initCopy();
                break;
            case Utils.OPERATION_DELETE:
                performDelete();
                break;
            // OPERATION_REPLACE skips initMove's checks and relies on the mMoveByCopy value that
            // initMove computed earlier on this same instance.
            case Utils.OPERATION_REPLACE:
                performMove();
                break;
            case Utils.OPERATION_DETAILS:
                performDetails();
                break;
    	}
	}

	/**
	 * Refuses to copy into one of the sources or below one, because the target would then lie
	 * inside the tree being walked; the caller gets SHOW_SKIP_CANCEL_DIALOG instead.
	 */
	private void initCopy()
    {
		if (matchListPath())
		{
			// The handler has no repeating case for this code, so the update runs once: it
			// refreshes the notification and calls Utils.callbackUpdate.
			postEventFromPerform(PERFORM_UPDATE, Utils.SHOW_SKIP_CANCEL_DIALOG);//target sub list folder
		}
		else
		{
			performCopy();
		}		
	}
	
	/**
	 * Worker for OPERATION_COPY. mCalcElapsed is reset before PERFORM_PREPARED is posted, so the
	 * handler sees -1, starts calculateSizeByThread and samples the starting free space. The
	 * worker waits for the size total before writing, so getCopyPercentage has both a denominator
	 * and a baseline taken before any byte is written.
	 */
	private void performCopy()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isRunning)
				{
					isRunning  = true;
					mCalcElapsed = -1;
					isInitialization = true;
					Utils.mDestPathList.clear();
					try
					{
						Thread.sleep(DELAY_LONG_MILLIS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_COPY);
					// Polls every 100 ms with no timeout. A stop request cuts the measurement
					// short, but mCalcElapsed is still set, so the wait always ends once the
					// measuring thread finishes.
					while (mCalcElapsed == -1)
					{
						try
						{
							Thread.sleep(DELAY_SHORT_MILLIS);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					try
					{
						Thread.sleep(DELAY_LONG_MILLIS);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					final ArrayList<String> clist = new ArrayList<String>();
					final List<PathItem> list = Utils.mPathList;
					final int len = list.size();
					for (int i = 0; i < len && !Thread.interrupted() && !mQuitThread; i++)
					{
						String spath = list.get(i).getPath();
						// Each top-level source goes to a free name under the destination: copying
						// a.txt into a folder that already holds a.txt and a(Copy1).txt gives
						// a(Copy2).txt. The path stays in Utils.mDestPathList only while it is
						// being written.
						String dpath = checkDestFileName(Utils.mDestPath+"/"+new File(spath).getName());
						Utils.mDestPathList.put(dpath, dpath);
						streamCopy(spath, dpath, clist);
						Utils.mDestPathList.remove(dpath);
					}					
		            // Cleared before PERFORM_COMPLETE so the next job's worker is not refused. The
		            // copied visible files in clist then go to the media scanner (type 1) on
		            // another thread.
		            isRunning = false;
		            postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_COPY);
		            mediaMounted(clist, 1);
				}
			}
		});
        thread.start();
	}
	
	/**
	 * Copies one path recursively and reports each step through PERFORM_REPORT_RECORDER, which the
	 * handler adds to Utils.mRecorder and forwards to callbackReport. A source without read access
	 * is reported and skipped. A directory is created, or reused if present, and its children are
	 * copied one by one; visible regular files that end up at dpath are appended to clist.
	 */
	private void streamCopy(String spath, String dpath, ArrayList<String> clist)
    {
		File src = new File(spath);
		if ((Utils.getAccess(src) & Utils.ACCESS_READ_ONLY) == 0)
		{
			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_ACCESS, spath);
            return;
		}
		if (src.isDirectory())
		{
			File dest = new File(dpath);
			// An existing directory at dpath is reused; only a failed mkdir ends this branch.
			if (!dest.exists() && !dest.mkdir())
			{
	            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, spath);
	            return;
			}
            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(spath, dpath));
			File[] slist = src.listFiles();
			if (slist != null)
			{
                for (final File f : slist)
                {
    			    if (Thread.interrupted() || mQuitThread)
    			    {
    			        return;
    			    }
                    // If a child's name already exists at the destination, the child is copied
                    // under a (CopyN) name rather than overwriting the existing entry.
                    streamCopy(f.getPath(), checkDestFileName(dpath+"/"+f.getName()), clist);
                }
			}
		}
		else if (src.isFile())
		{
			// Space is checked per file against Utils.mDestPath, the root of the job's target; a
			// file is skipped with NOT_ENOUGH_SPACE unless its size is strictly below the space
			// available there.
			if (!enoughSpace(spath))
			{
	            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_SPACE, spath);
				return;
			}
			else
			{
				postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, spath);
			}			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try
			{
				// If external storage is not mounted, this file ends here with no further report.
				if (!Utils.isExternalStorageMounted())
				{
					return;
				}
				fis = new FileInputStream(spath);
				fos = new FileOutputStream(dpath);
				if (fis != null && fos != null)
				{
					// Local copies of the static buffer size and sleep. They are compared after
					// every chunk, so a change to isRunInBackground or Utils.mRunSpeed takes
					// effect partway through a file.
					int memory = mMemory;					
					long time = mSleepTime;
					byte[] buffer = new byte[memory];
					for (int len = 0; (len = fis.read(buffer)) != -1;)
					{
						// On a stop request the partly written destination is deleted and nothing
						// more is reported for this file.
						if (Thread.interrupted() || mQuitThread)
						{
							fos.flush();
							fos.close();
							fis.close();
							new File(dpath).delete();
							return;
						}
		                fos.write(buffer, 0, len);
		                // throttle the copy while running in the background
		                if (isRunInBackground)
		                {
    			            // Example: at MSPEED_RUNNING each pass writes up to 256 KiB and then
    			            // sleeps 100 ms, which keeps throughput below about 2.5 MiB/s. Any
    			            // other mRunSpeed value keeps the previous settings.
    			            switch (Utils.mRunSpeed)
    			            {
        	                    case Utils.HSPEED_RUNNING:
        	                        mMemory = HMB;
        	                        mSleepTime = 50;
        	                        break;
        	                    case Utils.MSPEED_RUNNING:
        	                        mMemory = QMB;		                        
        	                        mSleepTime = 100;
        	                        break;
        	                    case Utils.LSPEED_RUNNING:
        	                        mMemory = HQM;		                        
        	                        mSleepTime = 150;
        	                        break;
    			            }
		                }
		                else
		                {
                            mMemory = MB2;
                            mSleepTime = 0;
		                }
                        if (time != mSleepTime)
                        {
                            time = mSleepTime;
                        }
                        if (time != 0)
                        {
        	                Thread.sleep(time);
                        }
                        // A new buffer is allocated only when the size changed; for example, going
                        // to the background at HSPEED_RUNNING replaces a 2 MiB buffer with a 512
                        // KiB one before the next read.
                        if (memory != mMemory)
                        {
	                        memory = mMemory;
	                        buffer = new byte[memory];
                        }
	                }
					fos.flush();
					fos.close();
					fis.close();
				}
			}
			catch (FileNotFoundException e)
			{
				// One of the streams failed to open; any stream that did open is closed, and the
				// file is reported as EXCEPTION.
				if (fis != null)
				{
					try
					{
						if (fos != null)
						{
							fos.close();
						}
						fis.close();
					}
					catch (IOException e1)
					{
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
					}
				}
                postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                return;
			}
			catch (IOException e)
			{
				if (fis != null && fos != null)
				{
					try
					{
						fos.close();
						fis.close();
					}
					catch (IOException e1)
					{
						postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
					}
				}
                postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                // The partial destination file is dropped and the file is not reported as copied.
                new File(dpath).delete();
                return;
			}
            catch (InterruptedException e)
            {
                // Thread.sleep in the throttle was interrupted; this is handled like an I/O error,
                // and the partial destination is dropped.
                if (fis != null && fos != null)
                {
                    try
                    {
                        fos.close();
                        fis.close();
                    }
                    catch (IOException e1)
                    {
                        postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                    }
                }
                postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                new File(dpath).delete();
                return;
            }
            // Success is reported only after the streams closed without error; the copied file is
            // queued for the media scanner unless it is hidden.
            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(spath, dpath));
	        File dfile = new File(dpath);
			if (dfile.exists() && dfile.isFile())
			{
			    if (!dfile.isHidden())
			    {
			        clist.add(dpath);
			    }
			}
		}
	}
	
	/**
	 * Returns false for a missing path or a directory. Example: a 100-byte file with exactly 100
	 * bytes free is refused, because the comparison is strict.
	 */
	private boolean enoughSpace(String path)
	{
		boolean enough = false;
		File file = new File(path);
		if (file.exists() && !file.isDirectory())
		{
			long size = file.length();
			if (size < Utils.getAvailableSpace(Utils.mDestPath))
			{
				enough = true;
			}
		}
		return enough;
	}
	
	/**
	 * Returns the text after the last dot, or an empty string when there is none: a.tar.gz gives
	 * gz, README gives an empty string and .nomedia gives nomedia.
	 */
	private String getExtensionFromName(String name)
	{
		int dotPos = name.lastIndexOf('.');
		return dotPos >= 0 ? name.substring(dotPos+1) : "";
	}
	
	/**
	 * Returns dpath unchanged when nothing exists there, otherwise the first free sibling named
	 * prefix(CopyN).ext, trying N from 1 upward. An existing (Copy suffix is cut off first, so
	 * copying photo(Copy1).jpg onto that taken name gives photo(Copy2).jpg, not a doubled suffix.
	 * Directories get no extension, so my.dir becomes my.dir(Copy1).
	 */
	private String checkDestFileName(String dpath)
	{
		File dest = new File(dpath);
		if (dest.exists())
		{
			String ext = "";
			String name = dest.getName();
			if (dest.isFile())
			{
				ext = getExtensionFromName(name);
			}
			String prefix = "";
			int pos = name.lastIndexOf("(Copy");
			if (ext.equals(""))
			{
				if (pos < 0)
				{
					prefix = name;
				}
				else
				{
					prefix = name.substring(0, pos);
				}
			}
			else
			{
				if (pos < 0)
				{
					prefix = name.substring(0, name.lastIndexOf(ext) - 1);//drop the dot
				}
				else
				{
					prefix = name.substring(0, pos);
				}
			}
			int i = 0;
			// Unbounded search that stops at the first number whose path does not exist.
			for (;;)
			{
				i++;
				String npath = dest.getParent()+"/"+prefix+"(Copy"+i+")"+(ext.equals("") ? "" : "."+ext);
				if (!new File(npath).exists())
				{
					return npath;
				}
			}
		}
		return dpath;
	}
	
	/**
	 * Runs on the calling thread before any worker. It notes whether any top-level source already
	 * exists by name at the destination, decides between renaming and copy-then-delete, then
	 * either asks the caller through a one-shot PERFORM_UPDATE (skip/cancel or replace) or starts
	 * performMove. An empty Utils.mPathList starts nothing.
	 */
	private void initMove()
    {
        mMoveByCopy = false;
    	boolean needShowReplace = false;
        final List<PathItem> list = Utils.mPathList;
        int len = list.size();
        for (int i = 0; i < len; i++)
        {
        	if (needReplace(list.get(i).getPath()))
        	{
    			needShowReplace = true;
    			break;
        	}
		}
        if (len != 0)
        {
            // Different total sizes are taken to mean different volumes, where File.renameTo
            // cannot move entries, so the move becomes a copy followed by deleting the source.
            // Only the first source is compared.
            mMoveByCopy = (Utils.getTotalSpace(Utils.mDestPath) != Utils.getTotalSpace(list.get(0).getPath()));
            Log.i(TAG, "xxyy:"+mMoveByCopy);
        }
    	if (matchListPath())
    	{
    		postEventFromPerform(PERFORM_UPDATE, Utils.SHOW_SKIP_CANCEL_DIALOG);//target sub list folder
    	}
    	else
    	{
    		if (needShowReplace)
    		{
    			// The caller receives OPERATION_REPLACE through callbackUpdate; when
    			// performOperation later runs with OPERATION_REPLACE, it calls performMove
    			// directly.
    			postEventFromPerform(PERFORM_UPDATE, Utils.OPERATION_REPLACE);
    		}
    		else
    		{
    			if (len != 0)
    			{
    			    performMove();
    			}
    		}
    	}		
	}
	
	/**
	 * True if the target is one of the sources or lies inside one.
	 */
	private boolean matchListPath()
	{
		boolean matched = false;
		String dest = Utils.mDestPath;
		for (PathItem item : Utils.mPathList)
		{
			String path = item.getPath();
			// The added separator keeps sibling prefixes apart: a target of /sdcard/ab/c matches
			// source /sdcard/ab, but a target of /sdcard/abc does not.
			if (dest.equals(path) || dest.startsWith(path + File.separator))
			{
				matched = true;
				break;
			}
		}
		return matched;
	}
	
	/**
	 * True when an entry with the source's name already exists directly under the destination;
	 * deeper levels are not checked.
	 */
	private boolean needReplace(String spath)
	{
		File s = new File(spath);
		File d = new File(Utils.mDestPath+"/"+s.getName());
		return d.exists();
    }

    /**
     * Worker for move and replace. With mMoveByCopy it behaves like a copy whose progress is
     * measured as OPERATION_COPY, but it writes each file under its plain name and deletes the
     * source once the copy exists. Otherwise it waits for calculateMoveListByThread to fill
     * Utils.mMoveList and renames item by item. Both paths then remove emptied merged source
     * folders, drop removed paths from MediaStore (type 2) and scan new ones (type 1).
     */
    private void performMove()
    {
    	Thread thread = new Thread(new Runnable()
    	{
			@Override
			public void run()
            {
            	if (!isRunning)
            	{
            		isRunning  = true;
                    mCalcElapsed = -1;
                    isInitialization = true;
                    mCacheDeleted = false;
                    ArrayList<String> rlist = new ArrayList<String>();
					ArrayList<String> clist = new ArrayList<String>();
                    if (mMoveByCopy)
                    {
    					Utils.mDestPathList.clear();
    					try
    					{
    						Thread.sleep(DELAY_LONG_MILLIS);
    					}
    					catch (InterruptedException e)
    					{
    						e.printStackTrace();
    					}
    					postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_COPY);
    					while (mCalcElapsed == -1)
    					{
    						try
    						{
    							Thread.sleep(DELAY_SHORT_MILLIS);
    						}
    						catch (InterruptedException e)
    						{
    							e.printStackTrace();
    						}
    					}
    					try
    					{
    						Thread.sleep(DELAY_LONG_MILLIS);
    					}
    					catch (InterruptedException e)
    					{
    						e.printStackTrace();
    					}
    					final List<PathItem> list = Utils.mPathList;
    					final int len = list.size();
    					for (int i = 0; i < len && !Thread.interrupted() && !mQuitThread; i++)
    					{
    						String spath = list.get(i).getPath();
    						// No checkDestFileName here: a move overwrites or merges into existing
    						// destination entries instead of renaming them.
    						String dpath = Utils.mDestPath+"/"+new File(spath).getName();
    						Utils.mDestPathList.put(dpath, dpath);
    						streamReplaceCopy(spath, dpath, clist, rlist);
    						Utils.mDestPathList.remove(dpath);
    					}
                    	deleteMoveEmptyDir();
    		            isRunning = false;
    		            postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_COPY);
    		            mediaMounted(rlist, 2);
    		            mediaMounted(clist, 1);
                    }
                    else
                    {
                    	postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_MOVE);
                        while (mCalcElapsed == -1)
                        {
                            try
                            {
                                Thread.sleep(DELAY_SHORT_MILLIS);
                            }
                            catch (InterruptedException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    	// traversalDirectory adds a merged folder's item before the items for its
                    	// contents, so each folder is met before its children.
                    	for (MoveItem item : Utils.mMoveList)
                    	{
                    		if (Thread.interrupted() || mQuitThread)
                    		{
                    			break;
                    		}
                    		// A SHOW_MERGE item is a directory that already exists at the target.
                    		// Its contents have their own items, so the source folder is only
                    		// remembered for deleteMoveEmptyDir.
                    		if (item.show == Utils.SHOW_MERGE)
                    		{
                    			Utils.mMoveListTemp.add(item);
                    			continue;
                    		}
                    		replace(item.sinfo.file, item.dinfo.file, rlist, clist);
                    	}
                    	deleteMoveEmptyDir();
                    	isRunning = false;
    		            postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_MOVE);
    		            mediaMounted(rlist, 2);
    		            mediaMounted(clist, 1);
                    }
                    // Reset so the next move takes initMove's decision again; the disk cache is
                    // repaired once if any moved path contained the package string.
                    mMoveByCopy = false;
            		if (mCacheDeleted && Utils.mAsyncLoader != null)
            		{
            			Utils.mAsyncLoader.diskCacheRepair();
            		}
            		mCacheDeleted = false;
            	}
            }
		});
		thread.start();
	}
	
	/**
	 * Same copy loop as streamCopy, used when a move crosses volumes. Directories go into
	 * Utils.mMoveListTemp as SHOW_MERGE so that deleteMoveEmptyDir can remove them once they are
	 * empty. Visible sources go to rlist for MediaStore removal, and visible destinations go to
	 * clist for scanning.
	 */
	private void streamReplaceCopy(String spath, String dpath, ArrayList<String> clist, ArrayList<String> rlist)
    {
    	File src = new File(spath);
    	if ((Utils.getAccess(src) & Utils.ACCESS_READ_ONLY) == 0)
    	{
    		postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_ACCESS, spath);
            return;
    	}
    	if (src.isDirectory())
    	{
    		File dest = new File(dpath);
    		if (!dest.exists() && !dest.mkdir())
    		{
        		postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, spath);
        		return;
    		}
			Utils.mMoveListTemp.add(new MoveItem(src, dest, Utils.SHOW_MERGE));
            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(spath, dpath));
    		File[] slist = src.listFiles();
    		if (slist != null)
    		{
    			for (final File f : slist)
   				{
    			    if (Thread.interrupted() || mQuitThread)
    			    {
    			        return;
    			    }
   					streamReplaceCopy(f.getPath(), dpath+"/"+f.getName(), clist, rlist);
   				}
    		}
    	}
    	else if (src.isFile())
    	{
    		if (!enoughSpace(spath))
    		{
	            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.NOT_ENOUGH_SPACE, spath);
    			return;
    		}
    		else
    		{
    			postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.FAILURE, spath);
    		}			
			FileInputStream fis = null;
			FileOutputStream fos = null;
			boolean isCopySuccess = false;
			try
			{
	            if (!Utils.isExternalStorageMounted())
	            {
	            	return;
	            }
	            fis = new FileInputStream(spath);
				fos = new FileOutputStream(dpath);
                if (fis != null && fos != null)
                {
                    int memory = mMemory;
    				long time = mSleepTime;
    				byte[] buffer = new byte[memory];
                    for (int len = 0; (len = fis.read(buffer)) != -1;)
					{
                        if (Thread.interrupted() || mQuitThread)
                        {
    						fos.flush();
    						fos.close();
    				        fis.close();
    						new File(dpath).delete();
    						return;
                        }
    	                fos.write(buffer, 0, len);
                        // throttle the copy while running in the background
                        if (isRunInBackground)
                        {
                            switch (Utils.mRunSpeed)
                            {
                                case Utils.HSPEED_RUNNING:
                                    mMemory = HMB;
                                    mSleepTime = 50;
                                    break;
                                case Utils.MSPEED_RUNNING:
                                    mMemory = QMB;
                                    mSleepTime = 100;
                                    break;
                                case Utils.LSPEED_RUNNING:
                                    mMemory = HQM;
                                    mSleepTime = 150;
                                    break;
                            }
                        }
                        else
                        {
                            mMemory = MB2;
                            mSleepTime = 0;
                        }
                    	if (time != mSleepTime)
                    	{
                    		time = mSleepTime;
                    	}
	                    if (time != 0)
	                    {
	                        Thread.sleep(time);
	                    }
	                    if (memory != mMemory)
	                    {
			                memory = mMemory;
			                buffer = new byte[memory];
	                    }
    				}
                    fos.flush();
                    fos.close();
    		        fis.close();
    		        isCopySuccess = true;
                }
			}
			catch (FileNotFoundException e)
			{
                if (fis != null)
                {
                    try
                    {
                        if (fos != null)
                        {
                            fos.close();
                        }
                        fis.close();
                    }
	                catch (IOException e1)
	                {
                        postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
	                }
                }
                postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                return;
            }
            catch (IOException e)
            {
                if (fis != null && fos != null)
                {
                    try
                    {
                        fos.close();
                        fis.close();
                    }
                    catch (IOException e1)
                    {
                        postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                    }
                }
                postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                // The partial destination file is dropped and the file is not reported as copied.
                new File(dpath).delete();
                return;
            }
            catch (InterruptedException e)
            {
                if (fis != null && fos != null)
                {
                    try
                    {
                        fos.close();
                        fis.close();
                    }
                    catch (IOException e1)
                    {
                        postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                    }
                }
                postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.EXCEPTION, spath);
                new File(dpath).delete();
                return;
            }
            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_COPY, Utils.SUCCESS, new MoveItem(spath, dpath));
	        File dfile = new File(dpath);
	        // The source is deleted only after isCopySuccess is set and the destination exists, so
	        // a stopped or failed copy leaves the original in place.
	        if (isCopySuccess && dfile.exists())
	        {
	        	if (!src.isHidden())
	        	{
	                rlist.add(spath);
	        	}
	        	src.delete();
	        	if (!mCacheDeleted && spath.contains("com.obvilor.myfiles"))
	        	{
	        		mCacheDeleted = true;
	        	}
	        }
	        if (dfile.exists() && dfile.isFile())
			{
	        	if (!dfile.isHidden())
	        	{
	        		clist.add(dpath);
	        	}
			}
    	}
    }
	
	/**
	 * Moves s onto d with two renames: first to a sibling of d named d's name plus _ and the
	 * current time in ms, then onto d, after deleting d if it is a file. The children of s are
	 * listed under their old paths before the first rename and are added to rlist only when both
	 * renames succeed. A failure at either step posts no report.
	 */
	private void replace(File s, File d, ArrayList<String> rlist, ArrayList<String> clist)
	{
		// Moving a path onto itself does nothing.
		if (!d.getPath().equals(s.getPath()))
		{
			File tmpd = new File(d.getParentFile(), d.getName()+"_"+System.currentTimeMillis());
			ArrayList<String> rl = new ArrayList<String>();
			Utils.getChildrenList(s, rl);
			FileInfo sinfo = new FileInfo(s, s.isDirectory());
			String spath = s.getPath();
			int result = (s.renameTo(tmpd) ? Utils.SUCCESS : Utils.FAILURE);
			if (result == Utils.SUCCESS)
			{
				if (!mCacheDeleted && spath.contains("com.obvilor.myfiles"))
				{
					mCacheDeleted = true;
				}
				for (String sr : rl)
				{
					if (!mCacheDeleted && sr.contains("com.obvilor.myfiles"))
	        		{
	        			mCacheDeleted = true;
	        			break;
	        		}	
				}
	        	if (d.isFile())
	        	{
	        		d.delete();
	        	}
				result = (tmpd.renameTo(d) ? Utils.SUCCESS : Utils.FAILURE);
				if (result == Utils.SUCCESS)
				{
					rlist.addAll(rl);
					FileInfo dinfo = new FileInfo(d, d.isDirectory());
                    postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_MOVE, result, new MoveItem(sinfo, dinfo));
					Utils.getChildrenList(d, clist);
				}
			}
		}
	}
	
    /**
     * Linear search of Utils.mMoveListTemp by File equality, which compares paths; this limits
     * deleteAll to folders that were merged.
     */
    private boolean matchReplacedFile(File s)
    {
    	boolean matched = false;
        for (MoveItem item : Utils.mMoveListTemp)
        {
        	if (item.sinfo.file.equals(s))
        	{
        		matched = true;
        		break;
        	}
        }
        return matched;
    }
    
    /**
     * Works bottom-up: it recurses only into children that are themselves merged folders, then
     * deletes s if it is a merged directory. File.delete fails on a directory that still has
     * entries, so a folder stays when any move into the target failed. The report uses
     * OPERATION_DELETE, which the handler shows but keeps out of Utils.mRecorder.
     */
    private void deleteAll(File s)
    {
        if (s.exists())
        {
            if (s.isDirectory())
            {
                final File[] list = s.listFiles();
                if (list != null)
                {
                    for (File l : list)
                    {
                        if (matchReplacedFile(l))
                        {
                            deleteAll(l);
                        }
                    }
                }
            }
			if (matchReplacedFile(s))
			{
				String spath = s.getPath();
		        if (s.isDirectory() && s.delete())
		        {
					if (!mCacheDeleted && spath.contains("com.obvilor.myfiles"))
				    {
				    	mCacheDeleted = true;
				    }		        	
				    postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_DELETE, -1, new FileInfo(s, true));
		        }
			}
        }
    }
    
    /**
     * A nested merged folder can be reached twice, once through its parent and once as its own
     * item; the second visit finds it gone and does nothing.
     */
    private void deleteMoveEmptyDir()
    {
    	for (MoveItem item : Utils.mMoveListTemp)
    	{
    		deleteAll(item.sinfo.file);
    	}
    }
	
	/**
	 * Worker for OPERATION_DELETE. PREPARED starts calculateDeleteListByThread. After mCalcElapsed
	 * is set, every source path is entered in Utils.mDestPathList before any deletion starts.
	 * Deleted visible files are then removed from MediaStore (type 2).
	 */
	private void performDelete()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!isRunning)
				{
					isRunning  = true;
					mCalcElapsed = -1;
					isInitialization = true;
					mCacheDeleted = false;
					Utils.mDestPathList.clear();
					postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_DELETE);
					while (mCalcElapsed == -1)
					{
						try
						{
							Thread.sleep(DELAY_SHORT_MILLIS);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					final List<PathItem> list = Utils.mPathList;
					final int len = list.size();
					for (int i = 0; i < len && !Thread.interrupted() && !mQuitThread; i++)
					{
						String tpath = list.get(i).getPath();
						Utils.mDestPathList.put(tpath, tpath);
					}					
					ArrayList<String> dlist = new ArrayList<String>();
					for (int i = 0; i < len && !Thread.interrupted() && !mQuitThread; i++)
					{
						String path = list.get(i).getPath();
						delete(new File(path), dlist);
					}					
					isRunning = false;
					if (mCacheDeleted && Utils.mAsyncLoader != null)
		            {
		                Utils.mAsyncLoader.diskCacheRepair();
		            }
		            mCacheDeleted = false;
		            postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_DELETE);
		            mediaMounted(dlist, 2);
				}
			}
        });
        thread.start();		
	}
	
	/**
	 * Deletes depth-first, so a directory is attempted only after its contents; a stop request
	 * returns without touching s. Every attempt, successful or not, is added to Utils.mRecorder
	 * here because the handler does not record delete reports. getDeletePercentage divides that
	 * count by mDeleteLength.
	 */
	private void delete(File s, ArrayList<String> dlist)
	{
		if (s.exists())
		{
			if (s.isDirectory())
			{
				File[] list = s.listFiles();
				if (list != null)
				{
					for (final File l : list)
					{
					    if (Thread.interrupted() || mQuitThread)
					    {
					        return;
					    }
						delete(l, dlist);
					}
				}
			}
			if (Thread.interrupted() || mQuitThread)
			{
				return;
			}
            // The hidden flag, type and MIME type are read before deleting, because a deleted path
            // no longer reports itself as a directory.
            String path = s.getPath();
            boolean isHide = s.isHidden();
            boolean dir = s.isDirectory();
            String mimetype = null;
            String extension = Utils.getExtension(s.getName());
            if (!dir)
            {
                mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            boolean success = s.delete();
            if (success && !mCacheDeleted && path.contains("com.obvilor.myfiles"))
            {
            	mCacheDeleted = true;
            }
            // Disk cache entries are keyed by Utils.Crc64Long of the path; apk, image and video
            // entries are dropped along with the diskCacheSkipDelete entry. This runs only when
            // the extension mapped to a MIME type.
            if (success && mimetype != null && Utils.mAsyncLoader != null)
            {
                if (extension.equals("apk"))
                {
                    long id = Utils.Crc64Long(path);
                    Utils.mAsyncLoader.diskCacheApkDelete(id);
                    Utils.mAsyncLoader.diskCacheSkipDelete(id);
                }
                else if (mimetype.startsWith("image"))
                {
                    long id = Utils.Crc64Long(path);
                    Utils.mAsyncLoader.diskCacheImageDelete(id);
                    Utils.mAsyncLoader.diskCacheSkipDelete(id);
                }
                else if (mimetype.startsWith("video"))
                {
                    long id = Utils.Crc64Long(path);
                    Utils.mAsyncLoader.diskCacheVideoDelete(id);
                    Utils.mAsyncLoader.diskCacheSkipDelete(id);
                }
            }
            Utils.mRecorder.add(new PathItem(path, Utils.OPERATION_DELETE, (success ? Utils.SUCCESS : Utils.FAILURE)));
            postEventFromPerform(PERFORM_REPORT_RECORDER, Utils.OPERATION_DELETE, success ? Utils.SUCCESS : Utils.FAILURE, new FileInfo(s, dir));
            // Only visible plain files are passed on for MediaStore removal; directories are not.
            if (success && !dir && !isHide)
            {
                dlist.add(path);
            }
		}
	}
	
	/**
	 * Measures only the last path in Utils.mPathList into Utils.mDetailsItem. PERFORM_PREPARED
	 * starts an UPDATE_DETAILS_DIALOG loop that calls callbackUpdate every 250 ms while calcSize
	 * runs, and PERFORM_COMPLETE removes that loop. An empty list posts nothing at all.
	 */
	private void performDetails()
	{
	    Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (this)
                {
                    if (Utils.mPathList.size() != 0)
                    {
                        postEventFromPerform(PERFORM_PREPARED, Utils.OPERATION_DETAILS);
                        Utils.mDetailsItem.reset();
                        calcSize(new File(Utils.mPathList.get(Utils.mPathList.size() - 1).getPath()));
                        postEventFromPerform(PERFORM_COMPLETE, Utils.OPERATION_DETAILS);
                    }
                }
            }
        });
        thread.start();
	}
	
	/**
	 * Adds recursive totals into the shared Utils.mDetailsItem: each directory, including the
	 * starting one, adds one folder, and every other path adds one file and its length. A stop
	 * request resets the totals to zero before returning. Example: a folder holding files of 10
	 * and 20 bytes gives folder 1, file 2, size 30.
	 */
	public static void calcSize(File file)
	{
        if (file != null)
        {
            if (file.isDirectory())
            {
                Utils.mDetailsItem.folder++;
                File[] list = file.listFiles();
                if (list != null)
                {
                    for (File f : list)
                    {
                        if (Thread.interrupted() || mQuitThread)
                        {
                            Utils.mDetailsItem.reset();
                            return;
                        }
                        calcSize(f);
                    }
                }
            }
            else
            {
                if (Thread.interrupted() || mQuitThread)
                {
                    Utils.mDetailsItem.reset();
                    return;
                }
                Utils.mDetailsItem.file++;
                Utils.mDetailsItem.size += file.length();
            }
        }
	}
	
	/**
	 * Sums every source, then stores the elapsed time, which releases the waiting worker, and
	 * picks the copy refresh delay. Example: a 30 MiB job is above MB20 but not above MB50, so
	 * copy progress refreshes every 500 ms; a 3 MiB job refreshes every 100 ms.
	 */
	private void calculateSizeByThread()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				long start = System.currentTimeMillis();
				final List<PathItem> list = Utils.mPathList;
				final int len = list.size();
				Utils.mDetailsItem.reset();
				for (int i = 0; i < len && !Thread.interrupted() && !mQuitThread; i++)
				{
					calcSize(new File(list.get(i).getPath()));
				}
				// Any value that is not -1 ends the workers' wait, including 0 when the
				// measurement took under a millisecond.
				mCalcElapsed = System.currentTimeMillis() - start;
				if (Utils.mDetailsItem.size > MB50)
				{
				    mUpdateInterval = 1000;
				}
				else if (Utils.mDetailsItem.size > MB20)
                {
                    mUpdateInterval = 500;
                }
				else if (Utils.mDetailsItem.size > MB10)
				{
					mUpdateInterval = 300;
				}
				else if (Utils.mDetailsItem.size > MB5)
				{
					mUpdateInterval = 200;
				}
				else
				{
					mUpdateInterval = 100;
				}
			}
		});
		thread.start();
	}
	
	/************Percentage For Copy**************/
	private void copyPercentagePrepared()
	{
		// Runs on the handler thread at a copy's first PREPARED: the size count starts in
		// parallel, and the destination's free space is sampled now, before the worker has written
		// anything, as the baseline for getCopyPercentage.
		calculateSizeByThread();
        mStartSpace = Utils.getAvailableSpace(Utils.mDestPath);
	}
	
	/**
	 * Progress is the change in free space at the destination divided by the total source size,
	 * capped at MAX_PROGRESS. Example: with 40 MiB to copy and 10 MiB less free space, the result
	 * is 25. Math.abs counts a rise the same as a drop, and other writes on that volume move the
	 * figure too; a zero total gives 0.
	 */
	private int getCopyPercentage()
	{
		long current = Utils.getAvailableSpace(Utils.mDestPath);
        long abs = Math.abs(mStartSpace - current);
        int i = 0;
        long len = Utils.mDetailsItem.size;
        if (len != 0)
        {
            i = (int)(abs*100/len);
            if (i > Utils.MAX_PROGRESS)
            {
                i = Utils.MAX_PROGRESS;
            }
        }        
        return i;
	}
	
	/************Percentage For Move**************/
	private void countMoveList(String spath)
	{
		// Classifies one top-level source against the target of the same name: a missing target
		// gives a plain move item, an existing non-directory gives SHOW_REPLACE, and an existing
		// directory is expanded by traversalDirectory. The target path is entered in
		// Utils.mDestPathList first.
		File s = new File(spath);
		File d = new File(Utils.mDestPath+"/"+s.getName());
		String tpath = d.getPath();
		Utils.mDestPathList.put(tpath, tpath);
		if (d.exists())
		{
			if (d.isDirectory())
			{
				if (!Thread.interrupted() && !mQuitThread)
				{
					traversalDirectory(s, d);
				}
			}
			else
			{
				Utils.mMoveList.add(new MoveItem(s, d, Utils.SHOW_REPLACE));
			}
		}
		else
		{
			Utils.mMoveList.add(new MoveItem(s, d));
		}
	}
	
	/**
	 * Adds a SHOW_MERGE item for s before its children, which gives Utils.mMoveList its
	 * parent-first order. Children missing at the target become plain moves that replace() renames
	 * whole, source files whose target exists become SHOW_REPLACE, and existing folders recurse.
	 * Example: moving A, holding x.txt and y.txt, where A/x.txt already exists at the target gives
	 * merge A, replace x.txt and move y.txt.
	 */
	private void traversalDirectory(File s, File d)
	{
		Utils.mMoveList.add(new MoveItem(s, d, Utils.SHOW_MERGE));
		File[] slist = s.listFiles();
		if (slist != null)
		{
			for (File l : slist)
			{
				File dd = new File(d.getPath()+"/"+l.getName());
				if (dd.exists())
				{
					if (l.isDirectory())
					{
					    if (Thread.interrupted() || mQuitThread)
					    {
					        return;
					    }
						traversalDirectory(l, dd);
					}
					else
					{
						Utils.mMoveList.add(new MoveItem(l, dd, Utils.SHOW_REPLACE));
					}
				}
				else
				{
					Utils.mMoveList.add(new MoveItem(l, dd));
				}
			}
		}
	}
	
	private void println(int flag)
	{
	}
	
	/**
	 * Rebuilds Utils.mMoveList, mMoveListTemp and mDestPathList from scratch and enters each
	 * source path, then sets mCalcElapsed so performMove can start renaming. The size of the move
	 * list is the denominator of getMovePercentage.
	 */
	private void calculateMoveListByThread()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Utils.mMoveList.clear();
				Utils.mMoveListTemp.clear();
				Utils.mDestPathList.clear();
				long start = System.currentTimeMillis();
				final List<PathItem> list = Utils.mPathList;
				final int len = list.size();
				for (int i = 0; i < len && !Thread.interrupted() && !mQuitThread; i++)
				{
					String path = list.get(i).getPath();
					Utils.mDestPathList.put(path, path);
					countMoveList(path);
				}
				println(1);
				mCalcElapsed = System.currentTimeMillis() - start;
			}
		});
		thread.start();
	}
	
	private void movePercentagePrepared()
	{
		calculateMoveListByThread();
	}
	
	/**
	 * Recorder entries over move items, capped at MAX_PROGRESS. Example: 2 recorded out of 8 items
	 * gives 25; an empty move list gives 0.
	 */
	private int getMovePercentage()
	{
		int i = 0;
		int len = Utils.mMoveList.size();
		if (len != 0)
		{
			int j = Utils.mRecorder.size();
			i = j*100/len;
			if (i > Utils.MAX_PROGRESS)
			{
				i = Utils.MAX_PROGRESS;
			}
		}	
		return i;
	}
	
	/************Percentage For Delete**************/
    private void calculateDeleteListByThread()
    {
        // Counts every path to be deleted into Utils.mDeleteLength, then sets mCalcElapsed to
        // release performDelete's worker.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Utils.mDeleteLength = 0;
                long start = System.currentTimeMillis();
                final List<PathItem> list = Utils.mPathList;
                final int len = list.size();
                for (int i = 0; i < len && !Thread.interrupted() && !mQuitThread; i++)
                {
                    calcDeleteLength(new File(list.get(i).getPath()));
                }
                println(3);
                mCalcElapsed = System.currentTimeMillis() - start;
            }
        });
        thread.start();
    }
    
    /**
     * Counts the path itself and, for a directory, everything below it, so a folder with three
     * files counts 4; this matches the one recorder entry delete() adds per attempted path. A stop
     * request leaves the count at wherever it had reached.
     */
    public static void calcDeleteLength(File file)
    {
        if (file != null)
        {
            Utils.mDeleteLength++;
            if (file.isDirectory())
            {
                File[] list = file.listFiles();
                if (list != null)
                {
                    for (File f : list)
                    {
                        if (Thread.interrupted() || mQuitThread)
                        {
                            return;
                        }
                        calcDeleteLength(f);
                    }
                }
            }
        }
    }
    
    private void deletePercentagePrepared()
    {
        calculateDeleteListByThread();
    }
    
    /**
     * Example: with mDeleteLength 4 and two recorded deletions, the result is 50. It is capped at
     * MAX_PROGRESS and is 0 while nothing has been counted.
     */
    private int getDeletePercentage()
    {
        int i = 0;
        if (Utils.mDeleteLength != 0)
        {
            int j = Utils.mRecorder.size();
            i = j*100/Utils.mDeleteLength;
            if (i > Utils.MAX_PROGRESS)
            {
                i = Utils.MAX_PROGRESS;
            }
        }   
        return i;
    }	
    
    /************Media Planning**************/
	public void mediaMounted(final String[] files, int type)
	{
		// Removes, in one call, the MediaStore rows whose DATA column equals any of the given
		// paths, from the images (1), audio (2) or video (3) table. Other types and an empty array
		// do nothing. Every exception is caught and ignored, so a failed delete produces no
		// report.
		final int length = files.length;
		try
		{
			if (length > 0)
			{
				// one placeholder per path
				StringBuilder where = new StringBuilder(MediaStore.Images.Media.DATA+" in (");
				// For three paths the clause becomes DATA in (?,?,?), with the paths bound as
				// selection arguments instead of being written into the clause text.
				for (int i = 0; i < length; i++)
				{
					where.append(i == 0 ? "?" : ",?");
				}
				where.append(")");
				if (type == 1)
				{
					mContentResolver.delete(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							where.toString(), files);
				}
				else if (type == 2)
				{
					mContentResolver.delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							where.toString(), files);
				}
				else if (type == 3)
				{
					mContentResolver.delete(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							where.toString(), files);
				}
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Handles one path. Type 2 removes its MediaStore row from the table for its file type; type 1
	 * asks the media scanner to add it by broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with a file
	 * URI. Under type 2, a path that is not an image, audio or video file is left alone.
	 */
	public void mediaMounted(String file, int type)
	{
		if (type == 2)
		{			
			try
			{
				if (MediaFile.isImageFileType(file))
				{
					mContentResolver.delete(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media.DATA+"=?", new String[]{file});				
				}
				else if (MediaFile.isAudioFileType(file))
				{
					// The images DATA constant names the same column in the audio and video
					// tables, so it serves for all three.
					mContentResolver.delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media.DATA+"=?", new String[]{file});
				}
				else if (MediaFile.isVideoFileType(file))
				{
					mContentResolver.delete(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
							MediaStore.Images.Media.DATA+"=?", new String[]{file});
				}
			}
			catch (Exception e)
			{
			}
		}
		else if (type == 1)
		{
			Intent i = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(new File(file));
			i.setData(uri);
			sendBroadcast(i);
		}
	}
	
	/**
	 * Does the per-path work on its own thread. It posts PERFORM_LOADING start before each path
	 * and end once after all of them, which the handler turns into Utils.startScanMedia and
	 * stopScanMedia. The list is read from that thread, so callers hand over lists they no longer
	 * change; an empty list still posts the end event.
	 */
	public void mediaMounted(final ArrayList<String> files, final int type)
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				for (String file : files)
				{
					postEventFromPerform(PERFORM_LOADING, 1);//start
					mediaMounted(file, type);
				}
				postEventFromPerform(PERFORM_LOADING, 2);//end
			}
		});
		thread.start();
	}
	
	/**
	 * Resets per-job state at a job's first PREPARED: the stop flag is cleared, foreground mode is
	 * restored, and progress restarts at 0 with the initial message text.
	 */
	private void preparedCallbackInfo()
	{
        mNotied = false;
		mQuitThread  = false;
		mCacheDeleted = false;
		isRunInBackground = false;
		mProgressDialogMessage = getResources().getString(R.string.alert_dialog_progress_init_message);
		mProgressDialogPercentage = 0;
	}
	
    /**
     * Ends a job or reacts to a storage broadcast. It restores the unthrottled copy settings
     * (QMB*8 = 2 MiB, no sleep), raises mQuitThread so any running loop stops, and clears the
     * Utils list caches. Because isRunInBackground is now false, updateNotification cancels the
     * notification.
     */
    private void completeCallbackInfo()
    {
    	mMemory    = QMB*8;
    	mSleepTime = 0;
        mNotied = false;
		mQuitThread  = true;
		isRunInBackground = false;
		Utils.clearListCache();
		updateNotification();
    }
    
    /**
     * In background mode, shows an ongoing notification with the percentage; tapping it opens
     * MyFiles with dialogshow set. While the size is still being measured, the bar is
     * indeterminate and mNotied blocks further rebuilds. After the measurement, the handler clears
     * mNotied and it stays false, so each PERFORM_UPDATE refreshes the percentage. In foreground
     * mode the notification is cancelled.
     */
    public void updateNotification()
    {
    	if (isRunInBackground)
    	{
    	    if (!mNotied)
    	    {
                @SuppressWarnings("deprecation")
                final Notification notification = new Notification();
                notification.icon = android.R.drawable.stat_sys_download;
                notification.flags |= (Notification.FLAG_ONGOING_EVENT);
                RemoteViews expandedView = new RemoteViews(getPackageName(), 
                        R.layout.status_bar_run_in_background_progress_bar);
                expandedView.setTextViewText(R.id.rib_progress_percentage, mProgressDialogPercentage+"%");
                boolean indeterminate = false;
                if (mCalcElapsed == -1)
                {
                    mNotied = true;
                    indeterminate = true;
                }
                expandedView.setProgressBar(R.id.rib_progress_bar, Utils.MAX_PROGRESS, mProgressDialogPercentage, indeterminate);
                notification.contentView = expandedView;
                Intent intent = new Intent(this, MyFiles.class);
                intent.putExtra("dialogshow", true);
                notification.contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
                mNotificationManager.notify(NotificationId, notification);
    	    }
    	}
    	else
    	{
            mNotificationManager.cancel(NotificationId);
    	}
    }
	
	/**
	 * Shorthand that sends arg2 as -1 and no object.
	 */
	private void postEventFromPerform(int what, int arg1)
	{
		postEventFromPerform(what, arg1, -1, null);
	}
	
	/**
	 * Queues a message for EventHandler from any thread, so callbacks and the static UI state are
	 * updated only on the handler's looper. With no handler the event is dropped.
	 */
	private void postEventFromPerform(int what, int arg1, int arg2, Object obj)
	{		
		if (mEventHandler != null)
		{
			Message m = mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mEventHandler.sendMessage(m);
		}
	}	
	
	/**
	 * Removes only queued PERFORM_UPDATE and PERFORM_PREPARED messages; reports and loading events
	 * already in the queue are still delivered.
	 */
	private void removePostEventMessages()
	{
		if (mEventHandler != null)
		{
			mEventHandler.removeMessages(PERFORM_UPDATE);
			mEventHandler.removeMessages(PERFORM_PREPARED);
		}
	}
	
	/**
	 * Runs on the looper chosen in Initialization and turns worker events into state changes and
	 * Utils callbacks, reading the outer service's fields directly as well as through
	 * mUtilsService.
	 */
	private class EventHandler extends Handler
	{
		private UtilsService mUtilsService;
		
		public EventHandler(UtilsService service, Looper looper)
		{
			super(looper);
			mUtilsService = service;
		}
		
		@Override
	    public void handleMessage(Message msg)
		{
	        switch (msg.what)
	        {
	            // Acts as a 100 ms polling loop. While mCalcElapsed is -1, each copy, move or
	            // delete PREPARED reposts itself. Once measuring is done, it starts that
	            // operation's PERFORM_UPDATE loop and stops reposting.
	            case PERFORM_PREPARED:
                    mUtilsService.updateNotification();
                    // the prepared callbacks only run on the first, initializing pass
	            	switch (msg.arg1)
	                {	            	    
	                    case Utils.OPERATION_MOVE:
	                    	if (mCalcElapsed == -1)
	                		{
	                			Message m = mEventHandler.obtainMessage(PERFORM_PREPARED, Utils.OPERATION_MOVE, -1, null);
	                			mEventHandler.sendMessageDelayed(m, DELAY_SHORT_MILLIS);
	                			if (isInitialization)
	                			{
	                				isInitialization = false;
	                				mUtilsService.movePercentagePrepared();
	                				break;
	                			}
	                		}
	                		else
	                		{
	                			mNotied = false;
	                			postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_MOVE_PROGRESS_PERCENTAGE);
	                		}
	                    	return;
	                    case Utils.OPERATION_COPY:
	                    	if (mCalcElapsed == -1)
	                		{
	                			Message m = mEventHandler.obtainMessage(PERFORM_PREPARED, Utils.OPERATION_COPY, -1, null);
	                			mEventHandler.sendMessageDelayed(m, DELAY_SHORT_MILLIS);
	                			if (isInitialization)
	                			{
	                				isInitialization = false;
	                				mUtilsService.copyPercentagePrepared();
	                				break;
	                			}
	                		}
	                		else
	                		{
	                			mNotied = false;
	                			postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_COPY_PROGRESS_PERCENTAGE);
	                		}
	                    	return;
	                    case Utils.OPERATION_DELETE:
	                    	if (mCalcElapsed == -1)
	                		{
	                			Message m = mEventHandler.obtainMessage(PERFORM_PREPARED, Utils.OPERATION_DELETE, -1, null);
	                			mEventHandler.sendMessageDelayed(m, DELAY_SHORT_MILLIS);
	                			if (isInitialization)
	                			{
	                				isInitialization = false;
	                				mUtilsService.deletePercentagePrepared();
	                				break;
	                			}
	                		}
	                		else
	                		{
	                			mNotied = false;
	                			postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_DELETE_PROGRESS_PERCENTAGE);
	                		}
	                        return;
	                    // Details has no measuring phase, so its 250 ms dialog refresh starts at
	                    // once.
	                    case Utils.OPERATION_DETAILS:
	                        postEventFromPerform(PERFORM_UPDATE, Utils.UPDATE_DETAILS_DIALOG);
	                        break;
	                }
	            	mUtilsService.preparedCallbackInfo();
	                Utils.callbackPrepared(msg.arg1);
	                break;
	            case PERFORM_COMPLETE:
	            	switch (msg.arg1)
	                {	            	    
	                    case Utils.OPERATION_MOVE:
	                        // Removing these stops the self-rescheduling PERFORM_UPDATE loops
	                        // (22 to 25) and any pending PERFORM_PREPARED retry. Without it they
	                        // would keep firing after the service stops.
	                        removePostEventMessages();
	                        break;
	                    case Utils.OPERATION_COPY:
	                    	removePostEventMessages();
	                        break;
	                    case Utils.OPERATION_DELETE:
	                        removePostEventMessages();
	                        break;
	                    case Utils.OPERATION_DETAILS:
	                        removePostEventMessages();
	                        break;
	                }
		            // After the queued loops are removed, shared state is reset and the caller is
		            // told. Utils.shutdown runs unless mWindowInUse, and stopSelf ends the
		            // service, whose onDestroy releases the wake lock.
		            mUtilsService.completeCallbackInfo();
		            Utils.callbackCompletion(msg.arg1);
		    		if (!mWindowInUse)
		    		{
		    			Utils.shutdown();
		    		}
		            UtilsService.this.stopSelf();
	                break;
	            // Each progress case computes a percentage and reposts itself: copy after
	            // mUpdateInterval, the others after 250 ms. A code that matches none of these
	            // cases runs once and only notifies the caller.
	            case PERFORM_UPDATE:				
	                switch (msg.arg1)
	                {
	                    case Utils.UPDATE_DETAILS_DIALOG:
	                    	Message mdd = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_DETAILS_DIALOG, -1, null);	                        
	                        mEventHandler.sendMessageDelayed(mdd, DELAY_LONG_MILLIS);
	                        break;
	                	case Utils.UPDATE_COPY_PROGRESS_PERCENTAGE:
		                	mProgressDialogPercentage = mUtilsService.getCopyPercentage();
	                		Message mcpp = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_COPY_PROGRESS_PERCENTAGE, -1, null);
	                        mEventHandler.sendMessageDelayed(mcpp, mUpdateInterval);
	                        break;
	                	case Utils.UPDATE_DELETE_PROGRESS_PERCENTAGE:
		                	mProgressDialogPercentage = mUtilsService.getDeletePercentage();
	                		Message mdpp = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_DELETE_PROGRESS_PERCENTAGE, -1, null);
	                        mEventHandler.sendMessageDelayed(mdpp, DELAY_LONG_MILLIS);
	                        break;
	                	case Utils.UPDATE_MOVE_PROGRESS_PERCENTAGE:
		                	mProgressDialogPercentage = mUtilsService.getMovePercentage();
		                	Message mmpp = mEventHandler.obtainMessage(PERFORM_UPDATE, Utils.UPDATE_MOVE_PROGRESS_PERCENTAGE, -1, null);
		                	mEventHandler.sendMessageDelayed(mmpp, DELAY_LONG_MILLIS);
	                    	break;
	                }
	                mUtilsService.updateNotification();
	                Utils.callbackUpdate(msg.arg1);
	                break;
	            // Sets the progress text to the item being processed: the source path for a
	            // MoveItem, the file for a FileInfo, and otherwise the object's text, such as a
	            // plain path. Reports other than deletes are recorded here; delete() records its
	            // own.
	            case PERFORM_REPORT_RECORDER:	
	            	if (msg.obj instanceof MoveItem)
	            	{
		            	MoveItem item = (MoveItem)msg.obj;
		            	mProgressDialogMessage = item.sinfo.file.getPath();
	            	}
	            	else if (msg.obj instanceof FileInfo)
	            	{
	            		FileInfo info = (FileInfo)msg.obj;
	            		mProgressDialogMessage = info.file.toString();
	            	}
	            	else
	            	{
	            		mProgressDialogMessage = msg.obj.toString();
	            	}
	            	if (msg.arg1 != Utils.OPERATION_DELETE)
	            	{
	                	Utils.mRecorder.add(new PathItem(mProgressDialogMessage, msg.arg1, msg.arg2));
	            	}
                    Utils.callbackReport(msg.arg1, msg.arg2, msg.obj);
	                break;
	            // obj carries the path and arg1 the mediaMounted type.
	            case PERFORM_SCANING:
	            	mediaMounted(msg.obj.toString(), msg.arg1);
	            	break;
	            case PERFORM_LOADING:
	            	if (msg.arg1 == 1)//start
	            	{
	            	    Utils.startScanMedia();
	            	}
	            	else if (msg.arg1 == 2)//end
	            	{
	            	    Utils.stopScanMedia();                    
	            	}
                    break;
	        }
		}
	}
}
