/*
 * Prepares a game's downloadable resources before play. A background thread fetches a version
 * list, turns it into resource file names and checks which already exist under the obb folder on
 * external storage. If every file exists, it goes straight to unpacking. Otherwise a chain of
 * dialogs, each shown on the main thread through Runnables posted to mHandler, leads through
 * network and storage checks, a Wi-Fi or mobile choice and a final confirmation before a resumable
 * download. Worker threads and the UI share progress, status text and both resource lists through
 * plain fields.
 */
package com.evvorix.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.net.io.CopyStreamEvent;

public class DownloadActivity extends Activity {
	/**
	 * Set in onCreate; the worker threads call getSystemService on it to reach the Wi-Fi manager.
	 */
	private static DownloadActivity mMainActivity;
	
	/**
	 * Created on the main thread, so worker threads post Runnables here to touch dialogs and views
	 * from the thread that owns them.
	 */
	protected Handler mHandler;
	private AlertDialog mFailWifi3GConnetAlertDialog;
	private AlertDialog mFirstDownLoadAlertDialog;
	private AlertDialog mExitSelectWifiModeDialog;
	private AlertDialog mFailFirstDownAlertDialog;
	private AlertDialog mFinalConfirmExitAlertDialog;	
	private AlertDialog mFinalDownLoadAlertDialog;
	private AlertDialog mExitAlertDialog;
	private AlertDialog mWifeAlertDialog;
	private AlertDialog mFailExitAlertDialog;
	private UnZipThread mUnZipThread;
	private HttpDownLoadThread mHttpDownLoadThread;
	private CheckingStorageThread mCheckingStorageThread;
	private CheckNetWorkThread mCheckNetWorkThread;
	private onCreateThread monCreateThread;
	
	NetworkInfo wifi;
	NetworkInfo mobile;
	ConnectivityManager cManager;
	private ProgressBar mProgressBar;
	protected Runnable mDownloadProgressRunable = null;
	protected Runnable mDownloadTextRunable = null;
	protected Runnable mDownloadRunable = null;
	protected Runnable mFailExitRunable = null;
	protected Runnable mCheckAffterRunWifiSelectRunable = null;
	protected Runnable mSetStatusTextRunable = null;
	protected Runnable mFirstDownLoadAlertDialogRunable = null;
	private static TextView PrograssText;
	private static TextView StatusText;
	/**
	 * Percentage from 0 to 100 for the file in progress, written by HttpDownLoadThread and read by
	 * the refresh Runnables.
	 */
	private int mProgressValue = 0;
	/**
	 * One-based index of the file being downloaded, shown in the progress text; it is never raised
	 * past the size of the request list.
	 */
	private int mDownloadedFileNumber = 1;
	private int mTotalDownloadedFileNumber = 1;
	private String mDownloadTitle = " ";
	/**
	 * Becomes true when the first download prompt is shown; until then the back button does
	 * nothing.
	 */
	private boolean mCheckingVersion = false;
	/**
	 * Text that mSetStatusTextRunable copies into the status view; it is assigned just before each
	 * post.
	 */
	private String mStatusMassage = null;
	private int needfileLength;
	
    protected Runnable mFailWifi3GConnectRunable = null;
    protected Runnable mFailFirstDownRunable = null;
    protected Runnable mWifeAlertDialogRunable = null;
    
    /**
     * Byte counts for the current file: mTotalSize includes any part already on disk and mCurSize
     * is the bytes held so far. Both are ints, so a count above Integer.MAX_VALUE wraps.
     */
    private int mTotalSize = 0;
    private int mCurSize = 0;
    
    /**
     * Every remote file is fetched as this prefix followed by the bare file name, so the prefix
     * must end with a slash.
     */
    private String mDownLoadHttpName = "http://files.example/dgbox/";
    /**
     * Appended to the external storage root; resource, .tmp and version files all sit directly in
     * this folder.
     */
    private String mPackageName = "/android/obb/com.evvorix.game";
    private String mVersionFileName = "resource_first.ver";
    private boolean mDownloadWifi = true;
    /**
     * Size text for the final prompt, replaced by CheckDownLoadResource with the measured total.
     */
    private String mTotalFileSize = "총 930mb 가량";
    /**
     * Every resource name produced by ParsingVersion, in file order.
     */
    private Vector mReourceList = new Vector();
    /**
     * The subset of resources not yet on disk; it drives the storage check, the download loop and
     * the file count in the progress text.
     */
    private Vector mRequestReourceList = new Vector();
    /**
     * Files expected after unpacking sound.dp; if any one is missing, UnZipThread extracts the
     * archive.
     */
    private String[] lstSoundDownloadName = {"so_000.dp", // 사운드 테이블 
											 "act1_dungeon.mp", 
											 "act1_dungeon_boss.mp", 
											 "act1_field.mp" ,		
											 "act1_town.mp" ,		
											 "act2_dungeon.mp" ,	
											 "act2_dungeon_boss.mp" ,
											 "act2_field.mp" ,		
											 "act2_town.mp" ,		
											 "act3_dungoen.mp" ,	
											 "act3_dungoen_boss.mp" ,
											 "act3_town.mp" ,		
											 "act4_dungeon.mp" ,	
											 "act4_dungeon_boss.mp" ,
											 "act4_field1.mp" ,		
											 "act4_field2.mp" ,		
											 "act4_town.mp",		
											 "bg_openning.mp",		
											 "epilogue.mp"	,		
											 };	
    
    /**
     * Timing scratch values shared by the version download, the network wait and the download
     * loop; each of them resets the values before use.
     */
    float frameTime = 0;
	float lastTime = 0;
		
		
    /**
     * Runs first, off the main thread, because the version check does network I/O. It shows a
     * status line, makes sure the resource folder exists, then either unpacks at once when nothing
     * is missing or shows the first download prompt. An IOException from the check ends in the
     * failure dialog.
     */
    class onCreateThread extends Thread{
    		public void run() {
    			super.run();
    			mStatusMassage = "리소스 버전 체크중...";
    			mHandler.post(mSetStatusTextRunable);
    			String strPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    			GetApplicationVersion();
    			strPath += mPackageName;
    			File dir = new File(strPath);
    			// mkdirs creates the whole obb path, so later writes into the folder do not fail
    			// on a missing parent.
    			if(!dir.isDirectory())
    				dir.mkdirs();
    			try {
    				if(CheckDownload()) {
    					mUnZipThread = new UnZipThread();
    					mUnZipThread.start();
    				}
    				else {
    					// Set before the prompt appears, so the back button offers the exit dialog
    					// from this point on.
    					mCheckingVersion = true;
    					mHandler.post(mFirstDownLoadAlertDialogRunable);
    				}
    			} catch (IOException e) {
    				mHandler.post(mFailExitRunable);
    			}
    		}    		
    	}
    
    /**
     * Commons-net progress callback that publishes transfer counts into the shared size fields;
     * the event overload ignores its argument.
     */
    public class CopyStreamListener 
	  implements org.apache.commons.net.io.CopyStreamListener {
		private long mbTransferred = 0;
		public void bytesTransferred(CopyStreamEvent arg0) {		
		}
		public void bytesTransferred(long totalBytesTransferred,
									int bytesTransferred, long streamSize) {
			// Cast to int, so counts beyond Integer.MAX_VALUE wrap.
			mCurSize = (int)totalBytesTransferred;
			mTotalSize = (int)streamSize;
		}
	}      
    

    
	/**
	 * Refreshes the cached cManager, mobile and wifi fields as a side effect. It returns true when
	 * either the mobile or the Wi-Fi network reports connected; other network types are not
	 * checked.
	 */
	public boolean IsNetWorkConnected() {
		cManager = ( ConnectivityManager )getSystemService( Context.CONNECTIVITY_SERVICE );
		mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
		if(mobile.isConnected() || wifi.isConnected()) {
		    return true;
		}
        
		return false;	     
	}	
	
	/**
	 * Looks up this package's own PackageInfo and returns its versionName.
	 */
	public String GetApplicationVersion() {
		PackageInfo pinfo = null;
		try {
			pinfo = getPackageManager().getPackageInfo( getPackageName(), 0 );			
		} catch(PackageManager.NameNotFoundException e){
        e.printStackTrace();
        
		}

		return pinfo.versionName;
	}
	
	/**
	 * Compares against free external storage. The sizes the server reports for each missing
	 * resource, minus the bytes already in their .tmp files, must fit in the free space. For
	 * example, 900 MB needed with 300 MB already partial requires 600 MB free. It returns true
	 * when an IOException occurs.
	 */
	public boolean IsCheckInnerMemorySize() 
	{		
	    try 
	    {     
	    	int nResNum = 0;
	    	String strResourceName = "";
	    	long nNeedFileLength = 0;
	    	long nExistTmpFileLength = 0;
	    	
	    	for(nResNum =0 ; nResNum < mRequestReourceList.size(); ++nResNum) {
	    		strResourceName = (String)mRequestReourceList.get(nResNum);
	    		URL url = new URL(mDownLoadHttpName + strResourceName);	    		
	    		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    		// Each connection only reads the reported length; getContentLength gives -1 when
	    		// the server sends none, which lowers the total.
	    		nNeedFileLength += conn.getContentLength();	
	    		conn.disconnect();
	    	}
	        
	    	for(nResNum =0 ; nResNum < mRequestReourceList.size(); ++nResNum) {
	    		strResourceName = (String)mRequestReourceList.get(nResNum);
	    		String ExisitFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
	    		ExisitFileName = ExisitFileName + mPackageName + "/" + strResourceName + ".tmp";
	    		// Opening in rw mode creates an empty .tmp file for any resource that has none, so
	    		// a later resume for that file starts from zero bytes.
	    		RandomAccessFile fileOutput = new RandomAccessFile(ExisitFileName,"rw");
	    		nExistTmpFileLength += fileOutput.length();
	    		fileOutput.close();
	    	}
	    	
	    	// Returns -1 when storage is not mounted, so any positive remaining size then fails
	    	// the check.
	    	long   currentExternalMemorySize = GetAvailableExternalMemorySize();
	    	
	    	// remaining download size must fit into the free external storage
	    	if(nNeedFileLength - nExistTmpFileLength > currentExternalMemorySize)
	    		return false;
	    	
	    	return true;
	    } catch (IOException e) { 	     
	        e.printStackTrace();     
	    
	    } 
	    return true;
	} 
	
	
    /**
     * Back is consumed without leaving the activity; only after the first prompt has appeared does
     * it open the exit dialog.
     */
    @Override  
    public void onBackPressed() {
    	if(mCheckingVersion) {
    		mExitAlertDialog.show();
    	}
    };
    
    
    /**
     * Deletes every plain file in the resource folder whose name is not a listed resource, a
     * listed resource plus .tmp, or the version file. Directories are kept. Files left from names
     * no longer in the list are removed before new ones arrive.
     */
    private void CheckDeleteOldFiles() {    	
		File descDirFiles = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName);
		// listFiles returns null when the path is not a readable directory; onCreateThread creates
		// the folder before this runs.
		File[] fileList = descDirFiles.listFiles();
		for(File tempFile : fileList) { 
			boolean bDelete = true;
			String ExsistFileName = tempFile.getName();
			for(int i=0; i < mReourceList.size(); ++i) {
				String strFileName = (String)mReourceList.elementAt(i); 
				// The version-file test sits inside the inner loop, so with an empty resource list
				// nothing is kept, the version file included.
				if(ExsistFileName.equals(strFileName) || ExsistFileName.equals(strFileName+".tmp") 						
						|| ExsistFileName.equals(mVersionFileName)) {
					bDelete = false;
					break;
				}				
			}
			
			if(bDelete) {							
				String strDelFullPathName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + ExsistFileName;
				File deletefile = new File(strDelFullPathName);
				if(deletefile.isFile()){
					deletefile.delete();
				}
			}						
		}
    }
        
    /**
     * Replaces the local version file with a fresh server copy, written 64 bytes at a time into
     * the resource folder. It returns false on a malformed URL or when its stall check trips.
     * Connection and read errors propagate as IOException.
     */
    private boolean DownloadVersionFile() throws IOException {
		String strDelFullPathName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName  + "/" + mVersionFileName;
		File deletefile = new File(strDelFullPathName);
		if(deletefile.isFile()){
			// Deleted first because the RandomAccessFile writes from offset zero without
			// truncating, so an older, longer file would otherwise leave trailing bytes.
			deletefile.delete();
		}
		URL url = null;
        try {
			url = new URL(mDownLoadHttpName+mVersionFileName);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
    	HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    	// One second to connect; a slower connection throws SocketTimeoutException, which reaches
    	// onCreateThread as an IOException.
    	conn.setConnectTimeout(1000);	
    	InputStream inputStream = conn.getInputStream();
    	
		int bufferLength = 0;  
    	byte[] buffer = new byte[64];
    			
		frameTime = (float)SystemClock.elapsedRealtime();
		lastTime = frameTime;
		float fWaitTime = 0;
		String ExisitFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
		ExisitFileName = ExisitFileName + mPackageName + "/"+mVersionFileName;

		
		RandomAccessFile fileOutput = new RandomAccessFile(ExisitFileName,"rw");
		long nPrevByte = 0;
    	// read returns -1 at end of stream, which ends the copy.
    	while ((bufferLength = inputStream.read(buffer))> 0 ) {
    		fileOutput.write(buffer,0,bufferLength);    
			if( nPrevByte == fileOutput.length() ) {
				fWaitTime += (frameTime - lastTime)/1000.0f;
				if( fWaitTime > 30.0f) {
					fileOutput.close();
					conn.disconnect();
					return false;
				}
			}			
			else {
				fWaitTime = 0;
				nPrevByte = fileOutput.length();
			}
    	}
    	fileOutput.close();
    	conn.disconnect();		
        return true;
    }
    
    /**
     * Reads the version file as pairs of lines: a name, then its version number. The name is cut
     * to its first two characters and joined with the version padded to three digits, so the pair
     * map and 12 becomes ma_012.dp. The name sound always maps to sound.dp, whatever its version.
     * Each result is appended to mReourceList.
     */
    private void ParsingVersion() throws IOException     
    {
		String strResourceName = null;
		FileReader versionFile = new FileReader(Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + mVersionFileName);
		BufferedReader reader = new BufferedReader(versionFile);
		String line ="";
		int nCount = 0;
		
		// lines alternate between a resource name and its version number
		while ((line = reader.readLine()) != null) {
			// An odd line index means a version line that completes the preceding name; a version
			// that is not a number throws NumberFormatException.
			if((nCount & 1) > 0) {
				String recFullname;
				if(strResourceName.equals("sound.dp"))
					recFullname = "sound.dp";
				else
					recFullname = String.format("%s_%03d.dp",strResourceName,Integer.parseInt(line));
				
				mReourceList.addElement(recFullname);
			}
			else {
				if(line.equals("sound"))
					strResourceName = "sound.dp";
				else
					strResourceName = line.substring(0, 1) + line.substring(1, 2 );
			}			
			
			++nCount;
		} 
		reader.close();
	}
    
    /**
     * Adds every listed resource that is not a file in the folder to mRequestReourceList and sums
     * the sizes the server reports for them. It stores that total in whole decimal megabytes,
     * floored and at least 1, in mTotalFileSize; 930,500,000 bytes gives 총930Mb. It returns true
     * only when no resource is missing, and returns false at once on a malformed URL.
     */
    private boolean CheckDownLoadResource() {
    	URL url;
    	int nRequireFileSize = 0;
		for(int i=0; i < mReourceList.size(); ++i) {
			String strFileName = (String)mReourceList.elementAt(i); 
			String strFileFullName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/" + strFileName;			
			
			File dscfile = new File(strFileFullName);
			if(!dscfile.isFile()){
				
				mRequestReourceList.addElement(strFileName);
				try {
					url = new URL(mDownLoadHttpName+strFileName);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					return false;
				}
    	    	
				try {	
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					// 100 ms connect timeout. On failure the stack trace is printed, and that file
					// adds nothing to the total but stays in the request list.
					conn.setConnectTimeout(100);
					nRequireFileSize += conn.getContentLength();	
				} catch (IOException e) {
					e.printStackTrace();
				}
			}			
		}
		
		int nDownSize = (int)((float)nRequireFileSize*0.000001);
		if(nDownSize <= 0)
			nDownSize = 1;		
		mTotalFileSize = "총"+Integer.toString(nDownSize);
		mTotalFileSize += "Mb";
		
		if(mRequestReourceList.size() > 0)
			return false;
		
    	return true;
    }
    
	/**
	 * Runs the version check in order: connectivity refresh, version download, parse, then the
	 * missing-file scan. Only the scan decides the result; an IOException from the download or the
	 * parse reaches onCreateThread.
	 */
	private boolean CheckDownload() throws IOException {
		boolean downresult = false;
		
		IsNetWorkConnected();
		DownloadVersionFile();
		ParsingVersion();
		if(CheckDownLoadResource() == true) {
			downresult = true;
		}
    	
		return downresult;
 	}
    
    /**
     * Builds the failure dialog and its Runnable first, then the other dialogs, the layout and the
     * remaining Runnables, and starts onCreateThread last. That order matters because the thread
     * posts mSetStatusTextRunable, mFirstDownLoadAlertDialogRunable and mFailExitRunable, which
     * must already be assigned when it runs.
     */
    @Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Created on the main thread, so every Runnable posted to it runs there.
		mHandler = new Handler();	
		mMainActivity = this;
		
		
		mFailExitAlertDialog = new AlertDialog.Builder(DownloadActivity.this)
			.setMessage("서버 접속 또는 다운로드에 실패 하였습니다.\n종료 후 다시 시도해 주십시오")
			.setCancelable(false)
			.setPositiveButton("네",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int id) {
						ExitDownLoad(false);
					}
				}).create();  	
  
		mFailExitRunable = new Runnable() {  
            public void run() {  
            	mFailExitAlertDialog.show();
            }
        };          
		
		CreateDialogBox();		    
		
		// The layout must be set first; otherwise findViewById in SetProgressBar and below returns
		// null.
		setContentView(R.layout.expension_download);
		
		SetProgressBar();
		PrograssText = (TextView)findViewById(R.id.PrograssText);
		PrograssText.setVisibility(View.GONE);
		
		// Re-posts itself on every run, so once started it keeps copying mProgressValue into the
		// bar until onDestroy removes it.
		mDownloadProgressRunable = new Runnable() {
            public void run() {
            	mProgressBar.setProgress(mProgressValue);
            	mHandler.post(mDownloadProgressRunable);
            }
        };
        
        // Shows the file name, the file index over the request count, kilobytes and percent.
        // Kilobytes are bytes times 0.001, truncated and grouped with commas, so 1,234,567 of
        // 2,000,000 bytes reads 1,234Kb/2,000Kb(61%). It re-posts itself the same way as the
        // progress Runnable.
        mDownloadTextRunable = new Runnable() {
            public void run() {
            	DecimalFormat df = new DecimalFormat("#,##0"); 
            	double CurSize = mCurSize;
            	double TotalSize = mTotalSize;            	
            	CurSize = (float)CurSize*0.001;
            	TotalSize = (float)TotalSize*0.001;
            	PrograssText.setText(String.format("%s(%d/%d), %sKb/%sKb(%d%%)",
            			mDownloadTitle, mDownloadedFileNumber,mRequestReourceList.size(), df.format((int)CurSize), df.format((int)TotalSize),mProgressValue));
            	mHandler.post(mDownloadTextRunable);
            }
        }; 
        
		// Posted by CheckNetWorkThread once the chosen network is up. It reveals the progress
		// views and shows the final confirmation, whose title that thread has just set.
		mDownloadRunable = new Runnable() { 
            public void run() {    
            	View view = findViewById(R.id.PrograssText);
            	view.setVisibility(View.VISIBLE);
            	view = findViewById(R.id.progressBar1);
            	view.setVisibility(View.VISIBLE);
            	mFinalDownLoadAlertDialog.show();
            }
        };
                
        mWifeAlertDialogRunable = new Runnable() {
            public void run() {  
            	mWifeAlertDialog.show();
            }
        };
        
        mFirstDownLoadAlertDialogRunable = new Runnable() {
            public void run() {  
            	mFirstDownLoadAlertDialog.show();
            }
        };
              
        
		// Repeats the connectivity and storage checks on the main thread and ends in either the
		// failure dialog or the network choice dialog.
		mCheckAffterRunWifiSelectRunable = new Runnable() {  
            public void run() {
            	if(IsNetWorkConnected() != true) {
					mFailExitAlertDialog.setMessage("네트워크에 접속 할 수 없습니다.\nWifi 환경을 확인해 주십시오");
					mFailExitAlertDialog.show();
            	}
            	else {  
            		if(!IsCheckInnerMemorySize()) {
            			mFailExitAlertDialog.setMessage("내부 메모리의 용량이 부족합니다.\n 여유공간으로 920mb 정도 용량이 필요합니다.");
    					mFailExitAlertDialog.show();
            		}           		
            		else {
            			mWifeAlertDialog.show();
            		}
            	}
            }
        }; 
        
        // Looks up the status view on each run and copies whatever mStatusMassage holds at that
        // moment. If the field is reassigned before an earlier post runs, the newer text is the
        // one shown.
        mSetStatusTextRunable  = new  Runnable(){
			public void run() {
				StatusText = (TextView)findViewById(R.id.networkconnect);
				StatusText.setText(mStatusMassage);
			}
        };        
                        
    	monCreateThread = new onCreateThread();
    	monCreateThread.start();   
	} 
    
    /**
     * Builds the dialogs of the download flow: first prompt, storage check, network choice,
     * network wait, final prompt, download. Listeners read the dialog fields only when clicked, so
     * a dialog can refer to one created later in this method. Each refusal leads to an exit
     * confirmation whose No returns to the step it came from.
     */
    private void CreateDialogBox() {
    	// Posted when the chosen network does not come up in time; the failure dialog's Yes
    	// reopens the network choice.
    	mFailWifi3GConnectRunable = new Runnable() {  
            public void run() {
            	mFailWifi3GConnetAlertDialog.show();
            	mExitAlertDialog.dismiss();
            }
        };          
        
    	mFirstDownLoadAlertDialog = new AlertDialog.Builder(DownloadActivity.this)
		.setMessage("게임을 진행하기 위해선 파일을 다운로드 하여야 합니다.\n파일을 다운로드 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("네",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					// The checks do network I/O, so they run on a new thread and report back
					// through posted Runnables.
					mCheckingStorageThread = new CheckingStorageThread();
					mCheckingStorageThread.start();
				}
			}) 
		.setNegativeButton("아니오",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mFailFirstDownAlertDialog.show();
				}
			
		}).create(); 	
    	
    	mFinalDownLoadAlertDialog = new AlertDialog.Builder(DownloadActivity.this)
		.setMessage("게임을 진행하기 위해선 파일을 다운로드 하여야 합니다.\n파일을 다운로드 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("네",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					// Starts the download and both self-repeating refresh Runnables together, so
					// the progress text and bar follow the worker's shared fields.
					mHttpDownLoadThread = new HttpDownLoadThread();
					mHttpDownLoadThread.start();
            		mHandler.post(mDownloadTextRunable);
            		mHandler.post(mDownloadProgressRunable);
            		mExitAlertDialog.dismiss();
				}
			}) 
		.setNegativeButton("아니오",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mFinalConfirmExitAlertDialog.show();
					mExitAlertDialog.dismiss();
				}
			
		}).create();
    	
		mExitAlertDialog = new AlertDialog.Builder(DownloadActivity.this)
		.setMessage("게임을 진행하기 위해선 필수적으로 파일을 다운로드 하여야 합니다.\n그래도 종료 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("네",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					ExitDownLoad(false);
				}
			}) 
		.setNegativeButton("아니오",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					dialog.cancel();
				}
		}).create();

		mFinalConfirmExitAlertDialog = new AlertDialog.Builder(DownloadActivity.this)
		.setMessage("게임을 진행하기 위해선 필수적으로 파일을 다운로드 하여야 합니다.\n그래도 종료 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("네",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					ExitDownLoad(false);
				}
			}) 
		.setNegativeButton("아니오",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mFinalDownLoadAlertDialog.show();
				}
		}).create();  
		
		mExitSelectWifiModeDialog = new AlertDialog.Builder(DownloadActivity.this)
		.setMessage("게임을 진행하기 위해선 필수적으로 파일을 다운로드 하여야 합니다.\n그래도 종료 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("네", 
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					ExitDownLoad(false);
				}
			}
		).setNegativeButton("아니오",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mWifeAlertDialog.show();
					dialog.cancel();
				}
		}).create(); 
	
		mWifeAlertDialog = new AlertDialog.Builder(DownloadActivity.this).setCancelable(false)
		.setMessage("3G/LTE 환경에서는 별도의 요금이 부과 될 수 있습니다.\nWifi 연결을 추천 합니다.")
		.setCancelable(false) 
		.setNeutralButton("통신사 네트워크",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					// mDownloadWifi tells CheckNetWorkThread which network to bring up and wait
					// for.
					mDownloadWifi = false;
					mCheckNetWorkThread = new CheckNetWorkThread();
					mCheckNetWorkThread.start();	
				}
			}) 	
		.setPositiveButton("Wifi",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mDownloadWifi = true;
					mCheckNetWorkThread = new CheckNetWorkThread();
					mCheckNetWorkThread.start();
				}		
			}) 
		.setNegativeButton("취소",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mExitSelectWifiModeDialog.show();							
				}
		}).create();
		
		mFailWifi3GConnetAlertDialog = new AlertDialog.Builder(DownloadActivity.this)
		.setMessage("해당 네트워 접속이 실패 하였습니다.")
		.setCancelable(false)
		.setPositiveButton("네",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mWifeAlertDialog.show();
					mExitAlertDialog.dismiss();
				}
			}).create(); 
		
		mFailFirstDownAlertDialog	= new AlertDialog.Builder(DownloadActivity.this)
		.setMessage("게임을 진행하기 위해선 필수적으로 파일을 다운로드 하여야 합니다.\n그래도 종료 하시겠습니까?")
		.setCancelable(false)
		.setPositiveButton("네",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					ExitDownLoad(false);
				}
			}) 
		.setNegativeButton("아니오",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,	int id) {
					mFirstDownLoadAlertDialog.show();
					dialog.cancel();
				}
		}).create();  		
    }
        
    /**
     * Finishes with RESULT_OK when bNormal is true and RESULT_CANCELED otherwise, passing back the
     * intent that started the activity.
     */
    private void ExitDownLoad(boolean bNormal) {
    	if(bNormal){
    		Intent intent = getIntent();
    		setResult(RESULT_OK, intent);
    		finish();
    	}
    	else {
    		Intent intent = getIntent();
    		setResult(RESULT_CANCELED, intent);
    		finish();
    	}
    }

    /**
     * Removes every posted Runnable; the two refresh Runnables re-post themselves without end, so
     * this removal is what stops them.
     */
    @Override
    public void onDestroy() 
    {
    	onStop();    	
        super.onDestroy();
   		
        if(mDownloadProgressRunable != null)
		mHandler.removeCallbacks(mDownloadProgressRunable); 
        
        if(mDownloadTextRunable != null)
        	mHandler.removeCallbacks(mDownloadTextRunable);
        
        if(mDownloadRunable != null)
        	mHandler.removeCallbacks(mDownloadRunable);
        
        if(mFailExitRunable != null)
        	mHandler.removeCallbacks(mFailExitRunable);        	
        
        if(mCheckAffterRunWifiSelectRunable != null)
        	mHandler.removeCallbacks(mCheckAffterRunWifiSelectRunable);
        
        if(mWifeAlertDialogRunable != null)
        	mHandler.removeCallbacks(mWifeAlertDialogRunable);
        
        if(mSetStatusTextRunable != null)
        	mHandler.removeCallbacks(mSetStatusTextRunable);
        
        if(mFirstDownLoadAlertDialogRunable != null)
        	mHandler.removeCallbacks(mFirstDownLoadAlertDialogRunable);    
    }
    
    /**
     * Uses a 0 to 100 range to match mProgressValue and keeps the bar hidden until
     * mDownloadRunable shows it.
     */
    public void SetProgressBar() { 		
		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);   
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);	
		mProgressBar.setVisibility(View.GONE);
    } 
    
    private static boolean IsExternalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Bytes in the data partition, computed as block count times block size.
     */
    private static long GetTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    /**
     * Free bytes in the data partition, computed as available blocks times block size.
     */
    private static long GetAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    /**
     * Returns -1 when external storage is not mounted.
     */
    private static long GetTotalExternalMemorySize() {
    	long memorySize = -1L;
        if (IsExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            memorySize = totalBlocks * blockSize;
        }
        return memorySize;
    }

    /**
     * Free external bytes as available blocks times block size, or -1 when storage is not mounted.
     */
    private static long GetAvailableExternalMemorySize() {
        if (IsExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return -1;
        }
    }

    /**
     * Divides by 1024 at most twice, truncating each time, then inserts a comma every three digits
     * from the right. For example, 5,368,709,120 becomes 5,242,880 KB, then 5120 MB, printed as
     * 5,120MB. Sizes below 1024 get no suffix.
     */
    private static String FormatSize(long size) {
        String suffix = null;
        
        if (size >= 1024) {
            suffix = "KB"; 
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }
        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));
        int commaOffset = resultBuffer.length() - 3;
            while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) resultBuffer.append(suffix);
        return resultBuffer.toString();
    }
    
    /**
     * Records whether Wi-Fi was on, then brings up the network chosen in the dialog. For Wi-Fi it
     * enables the radio and polls until connected; for mobile it turns Wi-Fi off and polls the
     * mobile network. On success it sets the final prompt's title and posts mDownloadRunable. It
     * gives up after 20 seconds for Wi-Fi or 25 for mobile and posts the failure Runnable.
     */
    class CheckNetWorkThread extends Thread {    
    	public void run() {
    		super.run();
    		View textView = findViewById(R.id.networkconnect);
    		textView.setVisibility(View.VISIBLE);
    		mStatusMassage = "네트워크에 연결중...";
    		mHandler.post(mSetStatusTextRunable);    		
    		
    		boolean bWhile = true;
    		float fWaitTime = 0;
    		frameTime = 0;
    		lastTime = 0;
    		WifiManager wifiManager = (WifiManager)mMainActivity.getSystemService(mMainActivity.WIFI_SERVICE);
    		if(wifiManager.isWifiEnabled() == true) {
    			// HttpDownLoadThread restores this recorded state after every file is saved.
    			mOriginWifiState = true;
    		}
    		 		
    		if(mDownloadWifi == true) {
    			if(wifiManager.isWifiEnabled() != true)
    				wifiManager.setWifiEnabled(true);
    			
    			while(true == bWhile) {
    				frameTime = (float)SystemClock.elapsedRealtime();
    				if(lastTime == 0) {
    					lastTime = frameTime;
    				}    	
    					
    				// Accumulates elapsed seconds from the monotonic clock; a lastTime of 0 marks
    				// the first pass, which adds nothing.
    				fWaitTime += (frameTime - lastTime)/1000.0f;
	    			lastTime = frameTime;
	    			
	    			wifiManager = (WifiManager)mMainActivity.getSystemService(mMainActivity.WIFI_SERVICE);
	    			cManager = ( ConnectivityManager )getSystemService( Context.CONNECTIVITY_SERVICE );
	    			wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    			wifiManager.getConnectionInfo();        
	    			
	    			if(wifi.isConnected()) {  
	    				lastTime = 0;
	    				// Busy-waits until fWaitTime passes 2.2 seconds. fWaitTime carries over
	    				// from the polling loop, so the pause is shorter, or skipped, when
	    				// connecting already took that long.
	    				boolean bWaitWifiConnect = true;
	    				while(bWaitWifiConnect) {
	    					frameTime = (float)SystemClock.elapsedRealtime();
	    					if(lastTime == 0) {
	            				lastTime = frameTime;
	            			}					
	    					fWaitTime += (frameTime - lastTime)/1000.0f;
		        			lastTime = frameTime;
		        			if(fWaitTime > 2.2f) {
		        				bWaitWifiConnect = false;
		        			}
		        		}
	    				mFinalDownLoadAlertDialog.setTitle("Wifi 모드로 다운로드 합니다.\n"
	    						+mTotalFileSize + "의 저장 공간이 필요 합니다.\n다운로드 하시겠습니까?");
	    				bWhile = false;
	    				break;
	    			} 
	    			// The timeout is tested after the connection check, so a connection found on
	    			// the final poll still succeeds.
	    			if(fWaitTime > 20 && bWhile) {
	    				mHandler.post(mFailWifi3GConnectRunable);
	    				return;
	    			}  
    			}
    		}
    		else {
    			if(wifiManager.isWifiEnabled() == true) {
    				mOriginWifiState = true;
    				// Wi-Fi is switched off so traffic goes over the mobile network.
    				wifiManager.setWifiEnabled(false);
    			}
    			
    			while(true == bWhile) {
    				frameTime = (float)SystemClock.elapsedRealtime();
    				if(lastTime == 0) {
    					lastTime = frameTime;
    				}    	
    					
    				fWaitTime += (frameTime - lastTime)/1000.0f;
	    			lastTime = frameTime;	    			
	    			cManager = ( ConnectivityManager )getSystemService( Context.CONNECTIVITY_SERVICE );
	    			mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    		
	    			if(mobile.isConnected()) {  
	    				mFinalDownLoadAlertDialog.setTitle("Wifi가 아닐시 별도의 요금이 부과 될 수 있습니다.\n" 
	    						+mTotalFileSize + "의 저장 공간이 필요 합니다.\n다운로드 하시겠습니까?");
	    				bWhile = false;
	    				break;
	    			} 
	    			
	    			if(fWaitTime > 25 && bWhile) {
	    				mHandler.post(mFailWifi3GConnectRunable);
	    				return;
	    			}  
    			}
    		} 
    		
    		
    		mHandler.post(mDownloadRunable);    		
    	}
    }
        
    /**
     * Runs the connectivity and free-space checks off the main thread, updating the status text
     * before each one. It then posts either the failure dialog with a matching message or the
     * network choice dialog.
     */
    class CheckingStorageThread extends Thread {    
    	public void run() {  
	    	super.run();
	    	mStatusMassage = "네트워크 상태 체크...";
    		mHandler.post(mSetStatusTextRunable);
	    	if(IsNetWorkConnected() != true) {
	    		// The message is set from this thread before the show is posted; the dialog
	    		// already exists from onCreate.
	    		mFailExitAlertDialog.setMessage("네트워크에 접속 할 수 없습니다.\nWifi 환경을 확인해 주십시오");
	    		mHandler.post(mFailExitRunable);
	    	}	    	
	    	else {	    		
	    		mStatusMassage = "내부 메모리 용량 체크...";
	    		mHandler.post(mSetStatusTextRunable);
	    		if(!IsCheckInnerMemorySize()) {
	    			mFailExitAlertDialog.setMessage("내부 메모리의 용량이 부족합니다.\n 여유공간으로 920mb 정도 용량이 필요합니다.");
	    			mHandler.post(mFailExitRunable);
	    		}
	    		else { 
	    			mHandler.post(mWifeAlertDialogRunable); 
	    		}
	    	}
    	}    	
    } 
        
    /**
     * Downloads each missing resource in list order into its .tmp file, resuming from the existing
     * length, and renames the file once complete. It then restores the earlier Wi-Fi state and
     * starts UnZipThread. A short file or an IOException posts the failure dialog and ends the
     * thread.
     */
    class HttpDownLoadThread extends Thread {
    	public void run() {
    		super.run();
    		try {
    			mStatusMassage = "다운로드 중...";
    			mHandler.post(mSetStatusTextRunable);
    			// Stale files are removed before any new bytes are written.
    			CheckDeleteOldFiles();
    			mTotalDownloadedFileNumber = mRequestReourceList.size();
    			int nResNum = 0; 
    	    	String strResourceName;
    	    	
    	    	for(nResNum =0 ; nResNum < mRequestReourceList.size(); ++nResNum) {
    	    		strResourceName = (String)mRequestReourceList.get(nResNum);
    	    		URL url = new URL(mDownLoadHttpName+strResourceName);
    	    		String strFileFullName = Environment.getExternalStorageDirectory().getAbsolutePath();
    	    		strFileFullName += mPackageName + "/" + strResourceName; 
    	    		String ExisitFileName = Environment.getExternalStorageDirectory().getAbsolutePath();
    	    		ExisitFileName = ExisitFileName + mPackageName + "/"+strResourceName+".tmp";
    	    		RandomAccessFile fileOutput = new RandomAccessFile(ExisitFileName,"rw");
    	    		
    	    		// resume from the end of a partial download
    	    		long ExsistFileSize = fileOutput.length(); 
    	    		fileOutput.seek(ExsistFileSize);
    	    		
    	    		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
    	    		// Asks for the bytes from the current length onward; a 400,000-byte .tmp file
    	    		// sends bytes=400000-.
    	    		conn.setRequestProperty("Range",String.format("bytes=%s-", Long.toString(ExsistFileSize)));
    	    		
    				conn.setConnectTimeout(10000);
    				// a server that ignores the range sends the whole file, which replaces the partial one
    				if(conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
    					ExsistFileSize = 0;
    					fileOutput.setLength(0);
    				}
    				// With a partial reply this is the remaining length, so adding the existing
    				// size gives the full size: 400,000 on disk plus 600,000 sent makes 1,000,000.
    				int fileLength = conn.getContentLength();
    				mTotalSize = (int)ExsistFileSize+fileLength;
    				InputStream inputStream = conn.getInputStream();
    				
    				int bufferLength = 0;
    				int downloadedSize = (int)ExsistFileSize;
    		    	byte[] buffer = new byte[8 * 1024]; 
    		    			
    				frameTime = (float)SystemClock.elapsedRealtime();
    				lastTime = frameTime;
    				float fWaitTime = 0;
    				int PrevProgressValue = 0;
    				mDownloadTitle = strResourceName;
    		    	while ((bufferLength = inputStream.read(buffer))> 0 ) {
    		    		fileOutput.write(buffer, 0, bufferLength);    
    					downloadedSize += bufferLength;
    					mCurSize = downloadedSize;
    					double cur = downloadedSize;
    					double total = mTotalSize;
    					float division = (float)(cur/total);					
    					// Percent of the whole file, counting resumed bytes: 500,000 of 1,000,000
    					// gives 50.
    					mProgressValue = (int)(100*division); 
    					if( PrevProgressValue == mProgressValue ) {
    						fWaitTime += (frameTime - lastTime)/1000.0f;
    						if( fWaitTime > 30.0f) {
    							mHandler.post(mFailExitRunable);
    						}
    					}			
    					else {
    						fWaitTime = 0.0f;
    						PrevProgressValue = mProgressValue;
    					}  							
    		    	}
    		    	// 임시파일을 다신 원본 이름으로 변경
    		    	if(mTotalSize <= fileOutput.length()) {
						// The file is complete once its length reaches the expected size; the
						// rename drops the four-character .tmp suffix.
						File fileDownLoadTemp = new File( ExisitFileName );
	    		    	File chageFile = new File(ExisitFileName.substring(0, ExisitFileName.length()-4));
						fileDownLoadTemp.renameTo(chageFile);
						if(mRequestReourceList.size() > mDownloadedFileNumber)
							++mDownloadedFileNumber;
    		    	}
    		    	else {
    		    		// A file that ends short is deleted rather than kept for a later resume,
    		    		// and the whole download stops with the failure dialog.
    		    		fileOutput.close();
    		    		conn.disconnect();
    		    		File deletefile = new File(ExisitFileName);
    		    		deletefile.delete();
    		    		mHandler.post(mFailExitRunable);
    		    		return;
    		    	}
    		    	
    		    	fileOutput.close();
    				conn.disconnect();
    	    	}		
    	    	
    	    	// Puts Wi-Fi back to the state CheckNetWorkThread recorded; this is false when
    	    	// Wi-Fi was off or the network step never ran.
    	    	WifiManager wifiManager = (WifiManager)mMainActivity.getSystemService(mMainActivity.WIFI_SERVICE);
    	    	wifiManager.setWifiEnabled(mOriginWifiState);
    	    	mUnZipThread = new UnZipThread();
				mUnZipThread.start();					
			} catch (IOException e) {
				mHandler.post(mFailExitRunable);
			}	
    	}	
    }
        
    /**
     * Wi-Fi state seen before the network step changed it; false by default.
     */
    boolean mOriginWifiState = false;
    /**
     * Finishes with RESULT_OK at once when every expected sound file exists. Otherwise it opens
     * sound.dp as a zip archive and writes each entry into the resource folder, then finishes with
     * RESULT_OK. It skips entries already present as files and entries whose path resolves outside
     * the folder.
     */
    class UnZipThread extends Thread { 
    	public void run() { 
    		super.run();    		
    		String strPackageName = Environment.getExternalStorageDirectory().getAbsolutePath() + mPackageName + "/";
    		boolean bUnZipExcute = false;
        	for(int i=0; i < lstSoundDownloadName.length; ++i) {
    			String strFileFullName = strPackageName  + lstSoundDownloadName[i];			
    			
    			File dscfile = new File(strFileFullName);
				if(!dscfile.isFile())
				{
					bUnZipExcute = true;
					break;
				}
    		}
			
        	if(bUnZipExcute == false) {
        		ExitDownLoad(true);
        	}
        	else
        	{
        		String zipfile = strPackageName+"sound.dp";
    			mStatusMassage = "압축 해제 중...";
    			mHandler.post(mSetStatusTextRunable);        		
            	try {
        			   
            		ZipFile zipFile = new ZipFile(zipfile);        		        		
    				Enumeration<?> enu = zipFile.entries();
    				 
    				byte[] bytes = new byte[4096];
    				// Canonical form with a trailing separator, so the prefix test below cannot
    				// match a sibling folder whose name merely begins with the same text.
    				String strTargetDir = new File(strPackageName).getCanonicalPath() + File.separator;
    				
    				while(enu.hasMoreElements()){
    				 	ZipEntry entry = (ZipEntry) enu.nextElement();
    				 	
    				 	String name = entry.getName();
    				 	
    				 	InputStream in = zipFile.getInputStream(entry);
    				 	File outFile = new File(strPackageName, name); 
    				 	
    				 	// skip entries that would be written outside the resource folder
    				 	if(!outFile.getCanonicalPath().startsWith(strTargetDir))
    				 		continue;
    				 	
    				 	// Files that already exist are left as they are, so a rerun writes only
    				 	// what is missing.
    				 	if(!outFile.isFile() )
    				 	{
    				 		FileOutputStream fos = new FileOutputStream(outFile);   				 	
        				 	while(true){
        				 		int red = in.read(bytes);
        				 		// read returns -1 at the end of the entry.
        				 		if(red < 0)
        				 			break;
        				 	
        				 		fos.write(bytes, 0, red);  	
        				 	}
        				 	fos.flush();
        				 	fos.close();
        				}  
    				}
    				
    				zipFile.close();
        		} catch (IOException e) {
        			e.printStackTrace();
        			// a broken archive is removed so that the next start fetches it again
        			new File(zipfile).delete();
        			mHandler.post(mFailExitRunable);
        			return;
        		}    		
        		ExitDownLoad(true);
        	}
    	}
    }
}
