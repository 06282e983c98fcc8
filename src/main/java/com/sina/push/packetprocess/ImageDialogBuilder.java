/*
 * Builds a dialog whose body is an image loaded from the message's data URL, scaled to fit the
 * screen, with title, text and buttons from the base class. The action button either starts the
 * packet's action intent or, for the download action, fetches a file on a background thread into
 * the external Download folder. During that download an ongoing notification shows progress, and
 * on success it becomes a tap-to-install entry. showDownloadNotification() creates mNotification,
 * which downloadApk() then updates, so that call order is required.
 */
package com.sina.push.packetprocess;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.sina.push.net.HttpManager;
import com.sina.push.response.ACTS;
import com.sina.push.response.PushDataPacket;
import com.sina.push.utils.LogUtil;
import com.sina.push.utils.SinaPushUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageDialogBuilder extends ADialogBuilder
{
	private ImageView mImageView;
	private Bitmap mBitmap;
	private String mImageUrl;	
	private NotificationManager mNotificationManager;
	/**
	 * Used as the notification id for the download, so progress updates, the final entry and a
	 * cancel on failure all target the same notification.
	 */
	private int mDownloadId = android.R.drawable.ic_menu_camera;
	private Notification mNotification;
	
	protected AlertDialog.Builder mBuilder;
	
	public ImageDialogBuilder(Context context, PushDataPacket packet)
	{
		super(context, packet);
		
		mBuilder = new AlertDialog.Builder(mContext);
		
		mImageUrl = packet.getMPS().getData();
		
		LogUtil.verbose("ImageDialogBuilder mImageUrl"+mImageUrl);
		
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public AlertDialog onBuildDialog()
	{
		AlertDialog dialog = null;
		try{
			// The image is loaded before the dialog is built; a null bitmap or any exception makes
			// this method return null, so no dialog is shown.
			mBitmap =  SinaPushUtil.loadBitmap(mImageUrl);
			if (mBitmap != null) {

				if (DIALOF_TYPE_TWO_BUTTON == mBtnType)
				{
					// 创建带有双button的dialog 
					mBuilder.setTitle(mTitle)
					.setMessage(mContent)
					.setCancelable(false)
					.setPositiveButton(mBtnName, new DialogInterface.OnClickListener() {							
						public void onClick(DialogInterface dialog, int id) {
							
							excuteAct();
						}
					})
					.setNegativeButton(ADialogBuilder.CLOSE, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});
				}
				else
				{	
					// 创建带有单button的dialog 
					mBuilder.setTitle(mTitle)
					.setMessage(mContent)			
					.setNegativeButton(mBtnName, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							
						}
					});			
				}

				if (mIconResId != 0) {
					mBuilder.setIcon(mIconResId);
				}
				mImageView = new ImageView(mContext);
				mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
				
				// A null result from resizing leaves dialog null.
				Bitmap b = resizeBitmap(mBitmap);
				if(b != null) {
					mImageView.setImageBitmap(b);
					mBuilder.setView(mImageView);
					dialog = mBuilder.create();	
				}		
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		return dialog;
	}
	private void excuteAct()
	{
		try {
			// Only the first ACTS entry is used; an empty list throws, the generic handler below
			// catches it, and the click does nothing.
			final ACTS acts = mPacket.getACTS().get(0);
			String funname = acts.getFunName();
            if(ACTS.ACT_TYPE_DOWLOAD.equals(funname)) {
            	Thread t = new Thread(new Runnable() {
					public void run() {
						try {
							// The worker thread gets its own Looper so Toast and Handler work off
							// the main thread; the delayed quit ends loop() after 5000 ms, letting
							// the thread exit after its toasts have shown.
							Looper.prepare();
							if (SinaPushUtil.isSDCardExist()) {
								showDownloadNotification();
								downloadApk(acts);
							} else {
								LogUtil.verbose("isSDCardExist false");
								Toast.makeText(mContext, "SD卡不存在，无法下载", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
							LogUtil.verbose("download apk  fail");
							Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
							// Removes the progress notification when setup or download fails
							// partway.
							mNotificationManager.cancel(mDownloadId);
						}
						// 提示显示完后结束本线程
						new Handler().postDelayed(new Runnable() {
							public void run() {
								Looper.myLooper().quit();
							}
						}, 5000);
						Looper.loop();
					}
				});
            	t.start();
			}else {
				// Non-download actions use the shared intent builder, which also adds the
				// push-origin extras.
				Intent  intent = APacketProcess.getActionIntent(mPacket);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 根据 显示大小调整 图片大小
	 * @param bm
	 * @return
	 */
	
	private Bitmap resizeBitmap(Bitmap bm) {
		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		
		// Each limit is 350 px scaled by the screen relative to 800 px high and 480 px wide, e.g.
		// a 960x1600 screen allows 700x700. The image is never enlarged: scale is 1 when both
		// ratios are at least 1, otherwise the smaller ratio. A 1400x700 image there gives a
		// height ratio of 1.0 and a width ratio of 0.5, so scale 0.5 and a 700x350 result.
		float scale = 0.0f;
		 
		//  # device height
		double maxHeight=  (double)mContext.getResources().getDisplayMetrics().heightPixels/800;
		     maxHeight = 350*maxHeight;
		double heightRatio = maxHeight/ bmHeight;

        //# device width
        double maxWidth = (double)mContext.getResources().getDisplayMetrics().widthPixels/480;
             maxWidth = 350*maxWidth;
        double widthRatio = maxWidth/ bmWidth;

        if (heightRatio >= 1 && widthRatio >= 1) {
            scale = 1;
        } else if (heightRatio >= 1 && widthRatio < 1) {
            scale = (float) widthRatio;
        } else if (heightRatio < 1 && widthRatio >= 1) {
            scale = (float) heightRatio;
        } else if (heightRatio < 1 && widthRatio < 1) {
            scale = (float) ((heightRatio > widthRatio) ? widthRatio: heightRatio);
        } 

        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Scales mBitmap, the same bitmap passed in as bm, with filtering enabled.
        Bitmap bitmap = Bitmap.createBitmap(mBitmap, 0, 0, bmWidth, bmHeight, matrix, true);
        LogUtil.verbose("bmWidth bmHeight scale heightRatio widthRatio :" + bmWidth + " " + bmHeight + " " + scale + " " + heightRatio +" "+widthRatio+ "   "+bitmap);
        return bitmap;
	}
	

    private void showDownloadNotification() {
		// Resources are looked up by name in the host app's package; a missing layout throws, and
		// the download thread reports that as a failed download.
		int contentViewLayoutId = getResId("app_download_notification", "layout");
		if (contentViewLayoutId == 0) {
			throw new IllegalArgumentException("no res id");
		}
		mNotification = new Notification();
		mNotification.icon = android.R.drawable.stat_sys_download;
		mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
		mNotification.tickerText = "正在下载";

		// ONGOING_EVENT and NO_CLEAR keep the user from clearing the progress entry while the
		// download runs.
		mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		mNotification.flags |= Notification.FLAG_NO_CLEAR;

		RemoteViews contentView = new RemoteViews(mContext.getPackageName(), contentViewLayoutId);
		contentView.setImageViewResource(getResId("download_icon", "id"),android.R.drawable.stat_sys_download);
		contentView.setProgressBar(getResId("update_notification_progressbar", "id"), 100, 0, false);
		contentView.setTextViewText(getResId("update_notification_progresstext", "id"), "0%");
		mNotification.contentView = contentView;
		mNotificationManager.notify(mDownloadId, mNotification);
	}
    private void downloadApk(ACTS act) throws IOException {
		InputStream is = null;
	    FileOutputStream fout = null;
		HttpURLConnection conn = null;
		try {
			// args[0] is the file URL and args[1] the name the file is saved under in the Download
			// folder.
			String fileUrl = act.getArgs().get(0);
			final String fileName = act.getArgs().get(1);
			mNotification.contentView.setTextViewText(getResId("download_name", "id"),fileName);
			
			conn = HttpManager.getConnection(fileUrl, false, null, 10000, 180000);
			int code = conn.getResponseCode();
			// Any status other than 200 ends in an IOException, which the download thread turns
			// into a failure toast and a cancelled notification.
			if(code == HttpURLConnection.HTTP_OK){
				String contentLenHeadField = conn.getHeaderField("Content-Length");
				// 没有 Content-Length（分块传输）时不显示进度
				long fileSize = contentLenHeadField == null ? -1 : Long.parseLong(contentLenHeadField);
				LogUtil.debug("download filesize:"+fileSize);
				File downfolder =  new File(Environment.getExternalStorageDirectory().toString()+"/"+"Download");
				if(!downfolder.exists()){
					downfolder.mkdirs();
				}
				
				File apkfile = new File(downfolder,fileName);
				is = conn.getInputStream();
				fout = new FileOutputStream(apkfile);								
				byte[] b = new  byte[1024];
				int len = 0;
				int downLen =0;
				int oldProgress = 0;
				while( (len = is.read(b,0,1024)) != -1){
					
					fout.write(b, 0, len);
					fout.flush();
					downLen = len + downLen;
					// The percentage is computed in long so downLen*100 cannot overflow int, e.g.
					// 52,000 of 100,000 bytes gives 52.
					int progress = (int)((long)downLen*100/fileSize);
					// Updates are pushed only when progress has moved more than 5 points or passed
					// 95, which limits calls to the notification manager.
					if(progress-oldProgress > 5 || progress > 95){
						oldProgress = progress;
						mNotification.contentView.setProgressBar(getResId("update_notification_progressbar", "id"), 100, progress, false);						
						mNotification.contentView.setTextViewText(getResId("update_notification_progresstext", "id"), progress + "%");
						mNotificationManager.notify(mDownloadId, mNotification);
					}
				}
				
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				Uri file = Uri.fromFile(apkfile);
				intent.setDataAndType(file, "application/vnd.android.package-archive");

				// On success the same notification id is reused with auto-cancel, so tapping it
				// opens the saved file with the package-archive MIME type and dismisses the entry.
				PendingIntent pend = PendingIntent.getActivity(mContext,0,intent,0);
				mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				mNotification.setLatestEventInfo(mContext,fileName,	"下载成功，请点击安装！",pend);
				mNotificationManager.notify(mDownloadId, mNotification);
			}else {
				throw new IOException("download http code " + code);
			}
		}finally {
			// Streams and connection are closed on every path, including the non-200 throw.
			if(is != null)is.close();
			if(fout != null)fout.close();
			if(conn != null)conn.disconnect();
		}
		
	}
    private int getResId(String name ,String type)
	{
		return mContext.getResources().getIdentifier(name, type, mContext.getPackageName());
	}


}
