/*
 * Picks which player activity to launch for a video and, when needed, first gets the native
 * decoder library through DownloadNativeSoService. startCheck reads the stored CPU type. If it is
 * empty, startCheck shows a progress dialog and binds the service, whose callbacks post messages
 * to an EventHandler that updates or dismisses the dialog and then launch a player. An UNKNOWN CPU
 * leads to the "old" player (system decoder); any other type leads to the "new" one. The
 * constructor used sets startPlayerType: 0 launches the library's own activities with a VideoInfo
 * extra, and 1 launches caller-supplied classes with a Bundle of extras.
 */
package net.ixleria.koolearnvideolib.webserver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.cyberplayer.utils.VersionManager;

import net.ixleria.koolearnvideolib.BMainVideoLibActivity;
import net.ixleria.koolearnvideolib.MainVideoLibActivity;
import net.ixleria.koolearnvideolib.VideoInfo;
import net.ixleria.koolearnvideolib.preference.VideoLibSharedPreferences;
import net.ixleria.koolearnvideolib.view.DownloadDialogLib;

public class DownloadNativeSoHelp {
  private Activity mContext;
  private  DownloadNativeSoService msgService;
  public  ProgressBar mProgressBar;
  private EventHandler  mEventHandler;
  private DownloadDialogLib dialog;
  // 播放地址
  private String playUrl;
  // 标题
  private String mTitle;
  //类名
  private Class<?> mNewClass;
  /**
   * Target of startPlayOldActivity when startPlayerType is 1; mNewClass plays the same role for
   * startPlayNewActivity.
   */
  private Class<?> mOldClass;
  /**
   * Passed on as VIDEOLIB_SHOWTITLE_FLAG, and only in type 1 launches.
   */
  private boolean isApplicationTitleBar;
  private boolean isAutoPlay;
  
  /**
   * The caller's extras; type 1 launches add the library's own keys into this same Bundle,
   * creating it if it is null.
   */
  private Bundle mExtraBundle = null;
  /**
   * Used by type 0 launches; when it is null, one is built from mTitle and playUrl on the first
   * launch and then kept.
   */
  private VideoInfo mVideoInfo = null;
  //跳转类型
  private int startPlayerType = 0;
  //跳转返回值的标志
  private int START_FOR_RESULT_FLAG = 999;
  //so文件的路径
  private String soPath = "";

  /**
   * 核心播放器的 构造函数
   * @param context
   * @param title
   * @param url
   */
  public DownloadNativeSoHelp(Activity context , String title, String url){
    mContext = context;
    mTitle = title;
    playUrl = url;

    dialog = new DownloadDialogLib(mContext);
  	// The app's internal files directory with a trailing slash; it is handed to the service as the
  	// download target and stored as sopath after unpacking.
  	soPath = context.getFilesDir().getAbsolutePath() + "/";
    mEventHandler = new EventHandler();
    startPlayerType = 0;
  }

  /**
   *  扩展播放器的 构造函数
   * @param context
   * @param newClass
   * @param oldClass
   * @param title
   * @param url
   * @param isApplicationTitleBar
   * @param isAutoPlay
   */
  public DownloadNativeSoHelp(Activity context , Class<?> newClass,Class<?> oldClass, String title, String url,boolean isApplicationTitleBar,boolean isAutoPlay){
	mContext = context;
    mTitle = title;
    playUrl = url;
    mNewClass = newClass;
    mOldClass = oldClass;
    this.isApplicationTitleBar = isApplicationTitleBar;
    this.isAutoPlay = isAutoPlay;
    dialog = new DownloadDialogLib(mContext);
    
  	soPath = context.getFilesDir().getAbsolutePath() + "/";
    mEventHandler = new EventHandler();
    startPlayerType = 1;
  }
  
  /**
   * 扩展播放器的 构造函数（带Bundle）
   * @param context
   * @param newClass
   * @param oldClass
   * @param title
   * @param url
   * @param isApplicationTitleBar
   * @param isAutoPlay
   * @param mExtraBundle
   */
  public DownloadNativeSoHelp(Activity context , Class<?> newClass,Class<?> oldClass, String title, String url,boolean isApplicationTitleBar,boolean isAutoPlay,Bundle mExtraBundle){
	mContext = context;
    mTitle = title;
    playUrl = url;
    mNewClass = newClass;
    mOldClass = oldClass;
    this.isApplicationTitleBar = isApplicationTitleBar;
    this.isAutoPlay = isAutoPlay;
    this.mExtraBundle = mExtraBundle;
    dialog = new DownloadDialogLib(mContext);

  	soPath = context.getFilesDir().getAbsolutePath() + "/";
    mEventHandler = new EventHandler();
    startPlayerType = 1;
  }
  
  /**
   * 扩展播放器的 构造函数（带标志）
   * @param context
   * @param newClass
   * @param oldClass
   * @param title
   * @param url
   * @param isApplicationTitleBar
   * @param isAutoPlay
   * @param mExtraBundle
   * @param ResultFlag
   */
  public DownloadNativeSoHelp(Activity context , Class<?> newClass,Class<?> oldClass, String title, String url,boolean isApplicationTitleBar,boolean isAutoPlay,Bundle mExtraBundle,int ResultFlag){
	mContext = context;
    mTitle = title;
    playUrl = url;
    mNewClass = newClass;
    mOldClass = oldClass;
    this.isApplicationTitleBar = isApplicationTitleBar;
    this.isAutoPlay = isAutoPlay;
    this.mExtraBundle = mExtraBundle;
    dialog = new DownloadDialogLib(mContext);

  	soPath = context.getFilesDir().getAbsolutePath() + "/";
    mEventHandler = new EventHandler();
    startPlayerType = 1;
    // Any value other than 999 makes launches use startActivityForResult with this request code;
    // 999 means a plain startActivity.
    START_FOR_RESULT_FLAG = ResultFlag;
  }
  
  /**
   * Leaves mContext, dialog and mEventHandler unset, so startCheck and the launch methods need one
   * of the other constructors.
   */
  public DownloadNativeSoHelp(){
  
  }
  
  /**
   * 核心播放器的 构造函数(带VideoInfo)
   * @param context
   * @param mVideoInfo
   */
  public DownloadNativeSoHelp(Activity context , VideoInfo mVideoInfo){
    // Title and url stay null; the given VideoInfo is launched as it is.
    mContext = context;
    this.mVideoInfo = mVideoInfo;
    dialog = new DownloadDialogLib(mContext);

  	soPath = context.getFilesDir().getAbsolutePath() + "/";
    mEventHandler = new EventHandler();
    startPlayerType = 0;
  }
  
  /**
   * 核心播放器的 构造函数(带VideoInfo/ 标志)
   * @param context
   * @param mVideoInfo
   */
  public DownloadNativeSoHelp(Activity context , VideoInfo mVideoInfo,int ResultFlag){
    mContext = context;
    this.mVideoInfo = mVideoInfo;
    dialog = new DownloadDialogLib(mContext);

  	soPath = context.getFilesDir().getAbsolutePath() + "/";
    mEventHandler = new EventHandler();
    startPlayerType = 0;
    START_FOR_RESULT_FLAG = ResultFlag;
  }
  
  
  /**
   * If the stored CPU type is empty, the dialog is shown and the service is bound with
   * BIND_AUTO_CREATE, and the rest happens in conn's callbacks. Otherwise "UNKNOWN" (in any case)
   * goes to the old player and any other value to the new one, without touching the service.
   */
  public void startCheck(){
    String cputype = VideoLibSharedPreferences.getCpuType(mContext);
    if(cputype.equals("")){
      dialog.show();
      mContext.bindService(new Intent(mContext, DownloadNativeSoService.class), conn, mContext.BIND_AUTO_CREATE);

    }else{
      if(cputype.equalsIgnoreCase("UNKNOWN")){
        startPlayOldActivity();
      }else{
        startPlayNewActivity();
      }
    }
  }
  
  /**
   * The same object must be passed to unbindService, which is what finishDownloadConn does.
   */
  ServiceConnection conn = new ServiceConnection() {
    
    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Casts the binder to DownloadNativeSoService.MSGBinder; another binder type would throw
      // ClassCastException.
      msgService = ((DownloadNativeSoService.MSGBinder)service).getServices();
      
      // The listener is set before startCheckAndDowonload so that the check's callbacks reach it.
      msgService.setDownloadProgressLintener(new DownloadNativeSoInterface() {
        
        @Override
        public void onProgress(int count, String str) {
          // 下载so解码库 提示进度
          Message msg = Message.obtain();
          // Routed through mEventHandler, which runs handleMessage on the looper of the thread
          // that built this helper, so the dialog is updated there whichever thread calls
          // onProgress.
          msg.what = EventHandler.DOWNLOADLIBSOUPDATE;
          msg.arg1 = count;
          msg.obj = str;
          mEventHandler.sendMessage(msg);
        }
        
        // setp 0 stores only the CPU type, while setp 1 also stores soPath; both then launch a
        // player and unbind, and any other setp does nothing.
        @Override
        public void postAction(int setp, VersionManager.CPU_TYPE cpuType, int feature) {
          // 判断cpu 解码库是否匹配 并保存到SharedPreferences
          if(setp == 0){
            // UNKNOWN is still stored, so later startCheck calls skip the service and go straight
            // to the old player.
            if(VersionManager.CPU_TYPE.UNKNOWN.equals(cpuType)){
              VideoLibSharedPreferences.setCpuType(mContext, cpuType.toString());
              Message msg = Message.obtain();
              msg.what = EventHandler.DOWNLOADLIBSOSUCCESS;
              msg.obj = "此cpu无法识别，将自动切换系统解码库";
              mEventHandler.sendMessage(msg);
              startPlayOldActivity();
              finishDownloadConn();
            }else{
              VideoLibSharedPreferences.setCpuType(mContext, cpuType.toString());
              Message msg = Message.obtain();
              msg.what = EventHandler.DOWNLOADLIBSOSUCCESS;
              msg.obj = "cpu与解码库匹配成功";
              mEventHandler.sendMessage(msg);
              startPlayNewActivity();
              finishDownloadConn();
            }
          }else if( 1 == setp){
            // 解压后设置 cpu 解码库是否匹配
        	  VideoLibSharedPreferences.setCpuType(mContext, cpuType.toString());
        	  // Only this branch stores sopath; the setp 0 branches leave its earlier value as it
        	  // was.
        	  VideoLibSharedPreferences.setSoPaht(mContext, soPath);
        	  Message msg = Message.obtain();
              msg.what = EventHandler.DOWNLOADLIBSOSUCCESS;
              msg.obj = "解码库下载解压成功";
              mEventHandler.sendMessage(msg);
              
              startPlayNewActivity();
              finishDownloadConn();
          }
        }
        
        @Override
        public void onDownloadSoError(String ctxStr) {
          // 下载或解压 so解码库失败 
          Message msg = Message.obtain();
          // Nothing is stored here, so if the CPU type was still empty the next startCheck binds
          // the service again.
          msg.what = EventHandler.DOWNLOADLIBSOERROR;
          msg.obj = ctxStr;
          mEventHandler.sendMessage(msg);
        }
      });
      if(msgService != null){
        msgService.startCheckAndDowonload(soPath);
      }
    }
  };
  
  /**
   * Must be called only while conn is bound, since unbindService throws IllegalArgumentException
   * for a connection that is not registered.
   */
  public void finishDownloadConn(){
    if(conn != null){
       mContext.unbindService(conn);
    }
  }

  /**
   * Launches the native-decoder player: BMainVideoLibActivity for type 0, or mNewClass in the
   * caller's package for type 1, with the VideoInfo, titleBar and title flag put in mExtraBundle.
   */
  public void startPlayNewActivity(){
    if(startPlayerType == 0){
      Intent mIntent = new Intent(mContext,BMainVideoLibActivity.class);
      // The info built here is kept in the field and launched again unchanged on later calls.
      if(mVideoInfo == null){
         mVideoInfo = new VideoInfo();
         mVideoInfo.setDisplayName(mTitle);
         mVideoInfo.setPath(playUrl);
       }
      mIntent.putExtra("VIDEOLIB_VideoInfo", mVideoInfo);  
      // For example, a ResultFlag of 5 starts the activity with request code 5, and the result
      // comes back to mContext's onActivityResult.
      if(999 != START_FOR_RESULT_FLAG){
    	  mContext.startActivityForResult(mIntent, START_FOR_RESULT_FLAG);
      }else{
    	  mContext.startActivity(mIntent);
      }     
    }else if(startPlayerType == 1){
      Rect frame = new Rect();
      Window window = mContext.getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(frame);
      // frame.top is the top of the window's visible display frame, measured at call time, and it
      // is passed on as VIDEOLIB_VideoTitleBar.
      int titleBar = frame.top; 
      Intent mIntent = new Intent();
      // This local shadows the field, so type 1 always builds its info from mTitle, playUrl and
      // isAutoPlay.
      VideoInfo mVideoInfo = new VideoInfo();
      mVideoInfo.setDisplayName(mTitle);
      mVideoInfo.setPath(playUrl);
      mVideoInfo.setAutoPlay(isAutoPlay);
      if(mExtraBundle == null){
    	  mExtraBundle = new Bundle();
      }
      // These keys overwrite any entries of the same name the caller put in mExtraBundle; the
      // Bundle is kept, so a second launch reuses it with fresh values.
      mExtraBundle.putParcelable("VIDEOLIB_VideoInfo", mVideoInfo);
      mExtraBundle.putInt("VIDEOLIB_VideoTitleBar",titleBar);
      mExtraBundle.putBoolean("VIDEOLIB_SHOWTITLE_FLAG", isApplicationTitleBar);
      mIntent.putExtras(mExtraBundle);
      // The component is the caller's package name plus mNewClass's class name, so mNewClass must
      // be an activity declared in that app's manifest.
      mIntent.setComponent(new ComponentName(mContext.getPackageName(),
    		  mNewClass.getName()));
      if(999 != START_FOR_RESULT_FLAG){
    	  mContext.startActivityForResult(mIntent, START_FOR_RESULT_FLAG);
      }else{
    	  mContext.startActivity(mIntent);
      }   
    }
  }
   
  /**
   * Mirror of startPlayNewActivity for the system-decoder path: MainVideoLibActivity for type 0,
   * mOldClass for type 1, with the same extras and the same request-code rule.
   */
  public void startPlayOldActivity(){
    if(startPlayerType == 0){
  	  Intent mIntent = new Intent(mContext,MainVideoLibActivity.class);
       // Shares mVideoInfo with startPlayNewActivity, so whichever of the two runs first builds
       // it.
       if(mVideoInfo == null){
          mVideoInfo = new VideoInfo();
          mVideoInfo.setDisplayName(mTitle);
          mVideoInfo.setPath(playUrl);
       }
        
       mIntent.putExtra("VIDEOLIB_VideoInfo", mVideoInfo);
       if(999 != START_FOR_RESULT_FLAG){
     	  mContext.startActivityForResult(mIntent, START_FOR_RESULT_FLAG);
       }else{
     	  mContext.startActivity(mIntent);
       }  
    }else if(startPlayerType == 1){
      Rect frame = new Rect();
      Window window = mContext.getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(frame);
      int titleBar = frame.top; 
      Intent mIntent = new Intent();
      VideoInfo mVideoInfo = new VideoInfo();
      mVideoInfo.setDisplayName(mTitle);
      mVideoInfo.setPath(playUrl);
      mVideoInfo.setAutoPlay(isAutoPlay);
      if(mExtraBundle == null){
    	  mExtraBundle = new Bundle();
      }
      
      mExtraBundle.putParcelable("VIDEOLIB_VideoInfo", mVideoInfo);
      mExtraBundle.putInt("VIDEOLIB_VideoTitleBar",titleBar);
      mExtraBundle.putBoolean("VIDEOLIB_SHOWTITLE_FLAG", isApplicationTitleBar);
      mIntent.putExtras(mExtraBundle);
      // mOldClass is needed even with the new-player constructors, because an UNKNOWN CPU switches
      // to it.
      mIntent.setComponent(new ComponentName(mContext.getPackageName(),
    		  mOldClass.getName()));
      if(999 != START_FOR_RESULT_FLAG){
    	  mContext.startActivityForResult(mIntent, START_FOR_RESULT_FLAG);
      }else{
    	  mContext.startActivity(mIntent);
      } 
    }  
  }
   
  /**
   * Handles codes 0 to 2 posted by conn's callbacks. Progress updates the dialog; error dismisses
   * it, unbinds and shows the text; success dismisses it and shows the text. It is an inner class
   * so that it can reach the helper's dialog and context.
   */
  class EventHandler extends Handler {
    public static final int DOWNLOADLIBSOUPDATE = 0;
    public static final int DOWNLOADLIBSOERROR = 1;
    public static final int DOWNLOADLIBSOSUCCESS = 2;
    @Override
    public void handleMessage(Message msg) {
    	switch (msg.what) {
			// With a null dialog this case returns before super.handleMessage; otherwise arg1 sets
			// the progress bar and obj the label.
			case DOWNLOADLIBSOUPDATE: {
				if (dialog != null) {
					if (dialog.mProgressBar != null) {
						dialog.mProgressBar.setProgress(msg.arg1);
					}
					if (dialog.mTextView != null && msg.obj != null) {
						dialog.mTextView.setText(String.valueOf(msg.obj));
					}
					break;
				}
				return;
			}
			case DOWNLOADLIBSOERROR:
				dialog.dismiss();
				// 断开服务，提示错误。
				finishDownloadConn();
				Toast.makeText(mContext, String.valueOf(msg.obj),
						Toast.LENGTH_LONG).show();
				break;
			// No unbind here, because postAction unbinds by itself after launching.
			case DOWNLOADLIBSOSUCCESS:
				dialog.dismiss();
				// 提示成功。
				Toast.makeText(mContext, String.valueOf(msg.obj),
						Toast.LENGTH_LONG).show();
				break;
			default:
				break;
    	}
    	super.handleMessage(msg);
    }
  }
  
}
