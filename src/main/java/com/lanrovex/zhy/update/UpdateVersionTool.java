/*
 * Downloads a new APK with Downloader, shows progress in a dialog and installs the file once its
 * MD5 matches the expected value. downloadApk reuses a file that is already verified; otherwise it
 * deletes any leftover and starts a fresh download. The static handler turns each Downloader
 * message into a progress update, an install, or a failure dialog whose button ends the process.
 */
package com.lanrovex.zhy.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lanrovex.zhy.DK.R;
import com.lanrovex.zhy.ZuiHYProject;

import java.io.File;

public class UpdateVersionTool {	
	
	private static final int WHAT_DOWNLOAD_APK_PROGRESS = 1001;
	static String mApkSavePath;
	static String mApkMd5;
	static ProgressDialog mDownApkProgressDialog;
	
	private static final Handler mDownApkHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Downloader reports failure as 0/0 and completion with arg1 equal to arg2, including
			// -1/-1 when the size is unknown.
			if(msg.arg1 == 0 && msg.arg2 == 0) {
				mDownApkProgressDialog.cancel();
				showDownloadFailed();
			}else if(msg.arg1 >= msg.arg2) { // 下载完成 	
				mDownApkProgressDialog.cancel();
				if(mApkMd5 != null && mApkMd5.equalsIgnoreCase(FileUtil.md5sum(mApkSavePath))) {
					FileUtil.installApk(mApkSavePath);
				} else {	//校验错误，删除文件
					FileUtil.deleteFile(mApkSavePath);
					showDownloadFailed();
				}
			} else {	// 下载中	
				// The long cast keeps arg1*100 from overflowing int; for example, 51200 of 204800
				// bytes gives 25.
				mDownApkProgressDialog.setProgress((int) (((long) msg.arg1 * 100) / msg.arg2));
			}		
		}
	};
	
	private static void showDownloadFailed() {
		Toast.makeText(ZuiHYProject.instance, "下载出错，请检查你的网络！", Toast.LENGTH_LONG).show();
		new AlertDialog.Builder(ZuiHYProject.instance)
				  .setMessage("下载失败，请检查你的网络").
				  setPositiveButton(R.string.Ensure, new DialogInterface.OnClickListener(){
					  	@Override
						public void onClick(DialogInterface dialog,int which) {
					  		exitGame();
						}
					  }).show();
	}
	
	public static void downloadApk(String apkRemotePath, String md5, int versionCode)
	{
		// The file is named after the MD5, so a finished download of the same version is found
		// again here.
		mApkSavePath = Environment.getExternalStorageDirectory() + File.separator + md5;
		mApkMd5 = md5;
		if(FileUtil.isFileExist(mApkSavePath)) {
			if(FileUtil.md5sum(mApkSavePath).equalsIgnoreCase(md5)) {
				FileUtil.installApk(mApkSavePath);
				return;	//文件存在并校验成功，直接安装
			}else {		//文件存在但校验错误或只下载部分，删除重新下载
				// After this deletion Downloader finds no local file, so a download from here
				// always starts at offset 0.
				FileUtil.deleteFile(mApkSavePath);
			}
		}
		
		// Only one progress dialog is kept, because the handler always cancels the one held in
		// this field.
		if(mDownApkProgressDialog != null) {
			mDownApkProgressDialog.cancel();
		}
		mDownApkProgressDialog = new ProgressDialog(ZuiHYProject.instance);
		mDownApkProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownApkProgressDialog.setTitle("下载新版本...");// 设置标题
		mDownApkProgressDialog.setCancelable(false);
		mDownApkProgressDialog.setIndeterminate(false);
		mDownApkProgressDialog.setMax(100);
		mDownApkProgressDialog.show();
		
		Downloader download = new Downloader(mDownApkHandler, WHAT_DOWNLOAD_APK_PROGRESS, apkRemotePath, mApkSavePath);
		download.start();
	}
	
	public static void exitGame(){
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
}
