/*
 * Main game activity. It hosts the native renderer in a GL surface view and provides public
 * helpers for device and network info, purchases, account UI and analytics. Purchases and the
 * expansion-file download run in separate activities started for a result, and onActivityResult
 * tells them apart by request codes 1 and 2. A screen wake lock is held while the activity is
 * resumed, and a pause flag and the native sound switch follow the lifecycle. Account UI changes
 * requested through the Show methods are posted to the main handler.
 */
package com.evvorix.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.nvidia.devtech.NvAPKFileHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LodActivity extends Activity {
	/**
	 * Native methods; the libraries loaded in the static block at the end of the class must be
	 * present before any of these is called.
	 */
	public native void CleanNative();
	public native boolean init(int width, int height);
	public native boolean render(float deltaTime, int width, int height, boolean force);
	public native void onSetSound(boolean enabled);
	public native void onResponseRequestPurchase(int nAction);
	public native void pushCreateAccountRequest(String id, int type);
	public native void pushCreateAccountBtn();
	public native boolean multitouchEvent(int action, int touchCount, float[] coords, int stride, MotionEvent event);

	private native String GetFlurryEventName();
	private native int GetFlurryLogParamSize();
	private native String[] GetFlurryLogParam1();
	private native String[] GetFlurryLogParam2();
	private native String GetExpansionFileName();
    /**
     * Builds analytics parameters from two parallel arrays returned by native code: key i of the
     * first array pairs with value i of the second. For example, {"stage","score"} and {"3","120"}
     * give {stage=3, score=120}. The count comes from the first array, so the second must be at
     * least as long. A repeated key keeps its last value.
     */
    private void ProcessFlurryLogEvent()
    {
    	String strEventname = GetFlurryEventName();
    	String[] strlogPram1 = GetFlurryLogParam1();
    	String[] strlogPram2 = GetFlurryLogParam2();
    	int nParamSize = strlogPram1.length;
    	Map<String, String> mapParam = new HashMap<String, String>();
    	for(int i =0; i < nParamSize;++i)
    	{
    		mapParam.put(strlogPram1[i], strlogPram2[i]);
    	}
    	
    	FlurryAgent.logEvent(strEventname, mapParam);
    	
    }
    
    private static final String TAG = "LOD";
	private GLSurfaceView mGLView;
	private boolean InappEnable = false;
	private boolean bPause;
	
    protected Handler mHandler;
    
    public boolean bCreatedNative  = false;
    
    private View AccountInputlayout;
    private boolean showAccountInputUI = false;
    private boolean showAccountBtn = false;
    private CreateAccountPop accountLayer = null;
    private static boolean firstAccountUIStart = true;
    private AlertDialog mExitAlertDialog;
    private AlertDialog mForceExitAlertDialog;
    PowerManager pm;
    PowerManager.WakeLock wl ;
    
    private String lstHackingToolName[];
    private int HackingToolNameNum = 13;

    /**
     * With BuildConfig.DEBUG true this returns false immediately, so onCreate does not show the
     * force-exit dialog.
     */
    private boolean CheckHackingTools(){
    	
    	boolean bFind = false;
    	if ( BuildConfig.DEBUG)
    		return false;
    	
         return bFind;
    }
		
	/**
	 * Both ratios default to 1.0 and are read back through GetControlTouchRatioX/Y.
	 */
	public void SetControlRatioX(float fRatio) {
		controltouchratioX = fRatio;
	}
	public void SetControlRatioY(float fRatio) {
		controltouchratioY = fRatio;
	}
	
	/**
	 * True from onPause or onDestroy until the next onResume.
	 */
	public boolean IsGamePause()
	{
		return bPause;
	}
	
	/**
	 * Purchases run in InappActivity under request code 1; onActivityResult forwards the returned
	 * InappResultID to the native onResponseRequestPurchase.
	 */
	public void RequestPurchase(String strInAppID){
		
		Intent myIntent = new Intent(LodActivity.this, InappActivity.class); 
    	
        myIntent.putExtra("requstID", strInAppID);
        
    	startActivityForResult(myIntent, 1);
	}

		   
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	 super.onActivityResult(requestCode, resultCode, data);
    	
    	// Request 1 is the purchase activity and request 2 the expansion download. A finished
    	// download resumes the GL view that onCreate paused, and a canceled download shuts the app
    	// down.
    	if (resultCode == RESULT_OK) {
    		if ( requestCode == 1) {
	            Bundle extras = data.getExtras();
	            int nResultID = extras.getInt("InappResultID");
	            onResponseRequestPurchase(nResultID);
    		}
    		else if ( requestCode == 2) {
    			mGLView.onResume();
    		}
        } else if (resultCode == RESULT_CANCELED) {
        	if ( requestCode == 1) {
        	}
        	else if ( requestCode == 2) {
        		Shutdown();
        	}
        }
	}
	
	@Override public void onBackPressed() {
		// Back never leaves directly; it opens the exit confirmation, whose positive button calls
		// Shutdown.
		mExitAlertDialog.show();
    }
	
	private float controltouchratioX = 1.0f;
	private float controltouchratioY = 1.0f;
	
    /**
     * Looks for the expansion file at the external storage root plus
     * /android/obb/com.evvorix.game/ and the name from native code. It returns true only if that
     * path is an existing regular file, so a directory with that name counts as missing.
     */
    private boolean CheckingPreDownLoad(){
    	String strPath = getInnerMemoryString();
    	String strFileName = GetExpansionFileName();
    	strPath += "/android/obb/com.evvorix.game/" + strFileName;
    	File isFile = new File(strPath);
    	return isFile.isFile();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mHandler = new Handler();		
		// The GL view is the base content; CrateAccountBtnUI layers the account layout over it
		// later.
		mGLView = new LodGLSurfaceView(this);
        setContentView(mGLView); 
         
        //알럿 대화상자(다이얼로그 )객체 생성
        AlertDialog.Builder ForceExitBuild = new AlertDialog.Builder(this);
         
        //알럿창 기본 셋팅
        ForceExitBuild.setMessage("해킹툴이 발견 되어 강제 종료 합니다.")
               .setPositiveButton("네", new DialogInterface.OnClickListener() {
                //확인 버튼 클릭시 이곳 영역의 코드 실행 됨.
                public void onClick(DialogInterface dialog, int id) {
                 //현재의 인터페이스를 종료
                 Shutdown();
                }
               });
        
        mForceExitAlertDialog = ForceExitBuild.create();
        
        lstHackingToolName = new String[HackingToolNameNum];
        lstHackingToolName[0] = "vulssazo.aqua.gg";
        lstHackingToolName[1] = "com.android.ggjb";
        lstHackingToolName[2] = "mon.blue.warcat203";
        lstHackingToolName[3] = "mon.blue.warcat310";
        lstHackingToolName[4] = "mon.blue.warcat320";
        lstHackingToolName[5] = "mon.blue.warcat330";
        lstHackingToolName[6] = "mon.blue.warcat331";
        lstHackingToolName[7] = "mon.blue.warcat332";
        lstHackingToolName[8] = "mon.blue.warcat340";
        lstHackingToolName[9] = "mon.blue.warcat521";
        lstHackingToolName[10] = "idv.aqua.bulldog";
        lstHackingToolName[11] = "com.android.xxx";
        lstHackingToolName[12] = "org.aqua.gg";
        
        if ( CheckHackingTools())
        	mForceExitAlertDialog.show();
        
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
        // The lock is not reference counted, so a single release in onPause or onDestroy undoes
        // the acquires in onCreate and onResume.
        wl.setReferenceCounted(false);
        wl.acquire();
        
        Environment.getExternalStorageDirectory().getAbsolutePath();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Exit confirmation: it cannot be canceled, so only a button closes it. The positive
        // button shuts the app down and the negative one just dismisses it.
        builder.setMessage("你确定要退出游戏吗?")
        .setCancelable(false)
        .setPositiveButton("是", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            	Shutdown();
            }
        })

        .setNegativeButton("否", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
            	dialog.cancel();
            }
        });
        
        mExitAlertDialog = builder.create();
        String path = getInnerMemoryString();
        path += "/android/data/com.evvorix.game";
    	File userbaseFile = new File( path );
    	// Creates the game's data directory under external storage, with any missing parents, if
    	// it does not exist yet.
    	if( !userbaseFile.isDirectory() )
    	{
    		userbaseFile.mkdirs();
    	}
    	
        CrateAccountBtnUI();
        
        NvAPKFileHelper.getInstance().setContext(this);
        
        // If the expansion file is missing, rendering is paused and DownloadActivity is started
        // with request code 2; onActivityResult then resumes or shuts down depending on its
        // result.
        if (!CheckingPreDownLoad()) {
        	mGLView.onPause();
        	startActivityForResult(new Intent(this, DownloadActivity.class), 2);
        }
	}
	
	 /**
	  * Runs the activity's teardown directly, asks ActivityManager to restart the package, and
	  * then ends by killing its own process.
	  */
	 public void Shutdown(){
		 this.onDestroy();
		 
		 ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		 am.restartPackage(getPackageName());
		 
		 android.os.Process.killProcess(android.os.Process.myPid());
	 }

		public void OpenUserCenterUrl(){
	    	 Uri uri = Uri.parse("http://usercenter.example/g.php?n=759");

	    	    Intent it = new Intent(Intent.ACTION_VIEW, uri);
	    	    startActivity(it);
	     }

		 public void OpenDownloadCenter(){
	    	 Uri uri = Uri.parse("http://www.googleplay.com");

	    	    Intent it = new Intent(Intent.ACTION_VIEW, uri);
	    	    startActivity(it);
	    }
		 
	 @Override protected void onStart(){
		 super.onStart();
		 FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	 }
	 
	 @Override public  void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	 }
	 
	 /**
	  * Teardown releases the wake lock and removes any posted account UI runnables so they cannot
	  * run against a destroyed activity. It then marks the game paused and frees native state with
	  * CleanNative.
	  */
	 public void onDestroy() {
		 super.onDestroy();
		 wl.release();
		 
		 mHandler.removeCallbacks(mCreateBtnRunable);
		 mHandler.removeCallbacks(mAccountUIRunable);
		 
		 bPause = true;
		 CleanNative();
	 }
	
	public void SetInappEnable(boolean bInApp){
		InappEnable = bInApp;
	}
	
	public boolean IsInappEnable(){
		return InappEnable;
	}
	
	/**
	 * Reads the Wi-Fi MAC address. If Wi-Fi is off, it is switched on for the read and switched
	 * back off afterwards; if it was already on, it stays on.
	 */
	public String GetMacAdress(){
		TelephonyManager tMgr =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	tMgr.getDeviceId();
    	tMgr.getSubscriberId();
    	
    	WifiManager manager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
    	boolean bWifiEnable = false;
    	// Wi-Fi is switched on temporarily to read the MAC address.
    	if (!manager.isWifiEnabled()) 
    	{
    		manager.setWifiEnabled(true);
    		bWifiEnable = true;
    	}
    	    
    	WifiInfo wifiInfo = manager.getConnectionInfo();
    	String strDefaultStr = wifiInfo.getMacAddress();

    	if (bWifiEnable) manager.setWifiEnabled(false);
    	
    	return strDefaultStr;
	}
	
	
	 public String GetTelephonyNumber(){
	    	String tmPhone = ((TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();

	    	// A null line number falls back to the MAC address, so the result is an identifier but
	    	// not always a phone number.
	    	if ( tmPhone == null )
	    		tmPhone = GetMacAdress();

	    	
	    	return tmPhone; 
	    }
	    
	    public String GetApplicationVersion(){
	    	PackageInfo pinfo = null;
	    	try {
				 pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    	// Returns the integer versionCode as a decimal string; for example, 12 gives "12".
	    	return Integer.toString(pinfo.versionCode);
	    }
	    
	    public void swap() {
	    }
	    
	    public float GetControlTouchRatioX(){
	    	return controltouchratioX;
	    }
	    
	    public float GetControlTouchRatioY(){
	    	return controltouchratioY;
	    }
	    
	    public String GetUUID(){
	    	// Returns a new random ID on every call; callers that need a stable ID must store it.
	    	return UUID.randomUUID().toString();
	    }
	    
	    ConnectivityManager cManager;
		NetworkInfo mobile;
		NetworkInfo wifi;
	    public boolean IsNetWorkConnected() {
	    	cManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        mobile = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        wifi = cManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        // Either network type may be null on devices without that network, hence the null
	        // checks; one connected network is enough to return true.
	        if ((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected())){
	        	return true;
	        }
	        
	        return false;
	    }

	    ComponentName mService;
	    /**
	     * Both branches leave the layout disabled and unfocusable; only its visibility follows the
	     * showAccountInputUI flag set by the Enable/Disble methods.
	     */
	    protected void ShowAccountInputUI(){
	    	if ( showAccountInputUI )
	    	{
	    		AccountInputlayout.setVisibility(View.VISIBLE);
	    		AccountInputlayout.setFocusable(false);
	    		AccountInputlayout.setEnabled(false);
	    	}
	    	else
	    	{
	    		AccountInputlayout.setVisibility(View.INVISIBLE);
	    		AccountInputlayout.setFocusable(false);
	    		AccountInputlayout.setEnabled(false);
	    	}
	    }
	    
	    protected void EnableAccountInputUI(){
	    	
	    	showAccountInputUI = true;
	    }
	    
	    protected void DisbleAccountInputUI(){
	    	showAccountInputUI = false;
	    }
	    
	    /**
	     * Only sets the flag; the join button changes the next time ShowAccountBtnUI runs
	     * mCreateBtnRunable.
	     */
	    protected void EnableAccountBtnUI(){
	    	showAccountBtn = true;
	    }
	    
	    protected void DisableAccountBtnUI(){
	    	showAccountBtn = false;
	    }
	    
	    protected void ShowAccountLayer()
	    {
	    	// Posting runs the popup on the thread that created mHandler in onCreate, whatever
	    	// thread calls this.
	    	mHandler.post(mAccountUIRunable);
	    }
	    
	    protected void ShowAccountBtnUI()
	    {
	    	mHandler.post(mCreateBtnRunable);
	    }
	    
	    protected void CrateAccountBtnUI()
	    {
	    	
			// The account overlay fills the screen above the GL view, and the popup created next
			// uses it as its anchor.
			AccountInputlayout = getLayoutInflater().inflate(R.layout.account, null);
			addContentView(AccountInputlayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			
			if ( accountLayer == null )
			{
				accountLayer = new CreateAccountPop(AccountInputlayout, LodActivity.this);
			}
	    	
			Button btnJoin = (Button)findViewById(R.id.joinbtn);
	        btnJoin.setOnClickListener(
	             new View.OnClickListener() {
	                 public void onClick(View v) {
	                 	 
	                	 accountLayer.show();
	               }
	        });
	        firstAccountUIStart = false;
	        // The join button starts hidden until ShowAccountBtnUI runs with showAccountBtn true.
	        findViewById(R.id.joinbtn).setVisibility(View.GONE);
	        
	        mAccountUIRunable = new Runnable() {
	        public void run() {
	        	accountLayer.show();
	        	}
	        };
	        
	        mCreateBtnRunable = new Runnable() {
		        public void run() {
		        	// Reads showAccountBtn when it runs, not when it is posted, so the last Enable
		        	// or Disable call before it runs wins.
		        	findViewById(R.id.joinbtn).setVisibility(showAccountBtn ? View.VISIBLE : View.GONE);
	        		}
	        	};
	    }

	    /**
	     * Blocks the calling thread for nTime milliseconds. An interrupt ends the wait early, and
	     * because Thread.sleep clears the interrupt flag when it throws, the flag is left cleared.
	     */
	    public void SystemSleep(int nTime)
	    {
	    	try 
	    	{
	            Thread.sleep(nTime);
	    	} 
	    	catch (InterruptedException e) 
	    	{
	    		return;
	    	}
	    }
	    private Runnable mCreateBtnRunable = null;
	    private Runnable mAccountUIRunable = null;
	    
		@Override protected void onPause(){
			super.onPause();
			// Pause and resume keep the pause flag, the native sound switch and the wake lock in
			// step.
			bPause = true;
			onSetSound(false);
			wl.release();
		}
	
		@Override protected void onResume() {
			super.onResume();
			bPause = false;
			onSetSound(true);
			wl.acquire();
		}
	
		public String getDeviceInfoString(){
			return android.os.Build.MODEL;
		}
		
		public String getInnerMemoryString(){
			// The external storage root is the base for both the expansion file path and the data
			// directory.
			return Environment.getExternalStorageDirectory().getAbsolutePath();
		}
	
		private MediaPlayer background = null; 
		
		static {
			// Runs when the class is first initialized, so these libraries are loaded before
			// onCreate can call any native method; they load in the order listed.
			System.loadLibrary("stlport_shared");
			System.loadLibrary("fmodex");
			System.loadLibrary("Android_main");
		}
}
