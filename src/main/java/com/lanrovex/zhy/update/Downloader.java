/*
 * Downloads a remote file over HTTP into a local file on a background thread, resuming from the
 * local file's current length with a Range header. start sets the state to RUN and passes that
 * length to downloadAsyn. downloadAsyn asks getRemoteFileSize for the total, then streams into a
 * RandomAccessFile at that offset. Progress, completion and failure all reach the caller's Handler
 * under one what code, and arg1 and arg2 tell them apart.
 */
package com.lanrovex.zhy.update;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader {
	private final int SIZE_EACH_LOAD = 100*1024;	//100kb
	/**
	 * Bytes that must build up in mCurRecSize before a progress message is sent.
	 */
	private final int SIZE_EACH_NOTIFY = 100*1024;	//100kb
	
	enum DownloadState {
		RUN,
		STOP
	};

	String mRemoteFileUrl;
	String mLocalFilePath;
	/**
	 * Written by start, pause, stop and the worker thread; the worker reads it after each chunk to
	 * decide whether to keep reading.
	 */
	DownloadState mState;
	
	Handler mHandler;
	int mWhat;
	/**
	 * Total bytes in the local file so far, including the resumed offset; mCurRecSize holds bytes
	 * not yet reported.
	 */
	long mRecSize;
	long mCurRecSize = 0;
	
	public Downloader(Handler handler, int handlerWhat, String remoteFilePath, String localFilePath)
	{
		mHandler = handler;
		mWhat = handlerWhat;
		mRemoteFileUrl = remoteFilePath;
		mLocalFilePath = localFilePath;
	}
	
	private void downloadAsyn(final long seekPos)
	{
		mRecSize = seekPos;
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				try {
					long remoteFileSize = getRemoteFileSize();
					// A failed size lookup returns 0, so any offset passes this test and the 0/0
					// failure message is sent.
					if(remoteFileSize>=0 && seekPos>=remoteFileSize){	//-1: 服务器未给出大小，照常下载
						Message msg = Message.obtain();
						msg.what = mWhat;
						msg.arg1 = 0;
						msg.arg2 = 0;
						mHandler.sendMessage(msg);
						return;
					}
					
					URL url = new URL(mRemoteFileUrl);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.setConnectTimeout(5000);
					conn.setRequestMethod("GET");
					// Example: a 1000-byte local file against a 5000-byte remote one requests
					// bytes=1000-5000.
					if(seekPos!=0){
						conn.setRequestProperty("Range", "bytes="+seekPos+"-"+(remoteFileSize<0 ? "" : remoteFileSize));	//设置获取实体数据的范围
					}
					
					RandomAccessFile randomFile = new RandomAccessFile(mLocalFilePath, "rw");
					randomFile.seek(seekPos);
					
					InputStream is = conn.getInputStream();
					byte[] buf = new byte[SIZE_EACH_LOAD];
					int len = 0;
					while(true){
						len = is.read(buf);
						if(len == -1){
							randomFile.close();
							is.close();
							conn.disconnect();
							Message msg = Message.obtain();
							msg.what = mWhat;
							// Completion puts the total in both args so the receiver's arg1>=arg2
							// test holds; with an unknown size both are -1.
							msg.arg1 = (int) remoteFileSize;
							msg.arg2 = (int) remoteFileSize;
							mHandler.sendMessage(msg);
							break;
						}
						randomFile.write(buf, 0, len);
						mCurRecSize += len;
						// Example: from offset 0, reads of 60 KB and then 60 KB bring mCurRecSize
						// to 120 KB, so arg1 becomes 122880. No progress is sent when the size is
						// unknown.
						if(remoteFileSize>=0 && mCurRecSize>=SIZE_EACH_NOTIFY){
							mRecSize += mCurRecSize;
							Message msg = Message.obtain();
							msg.what = mWhat;
							msg.arg1 = (int) mRecSize;
							msg.arg2 = (int) remoteFileSize;
							mHandler.sendMessage(msg);
							mCurRecSize = 0;
						}
						
						// Stopping returns without any message and keeps the partly written file
						// for a later start to resume.
						if(mState != DownloadState.RUN) {
							randomFile.close();
							is.close();
							conn.disconnect();
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = Message.obtain();
					msg.what = mWhat;
					msg.arg1 = 0;
					msg.arg2 = 0;
					mHandler.sendMessage(msg);
					mState = DownloadState.STOP;	//download failed
				}
				mState = DownloadState.STOP;	//download over, stop
			}
		}).start();
	}

	private long getRemoteFileSize()	//获取远程文件的大小
	{
		long size = 0;
		try {
			URL url = new URL(mRemoteFileUrl);
			HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setRequestMethod("GET");
			// getContentLength gives -1 when the server sends no length.
			size = conn.getContentLength();
			conn.disconnect();
        } catch (Exception e) {
			e.printStackTrace();
			size = 0;
		}
		return size;
	}
	
	public void start()	//开始下载
	{
		if(mState == DownloadState.RUN)	//正在下载中..
			return;
		
		mState = DownloadState.RUN;
		long lastDownloadSize = 0;	//本地已存在的文件大小
		File localFile = new File(mLocalFilePath);
		// The existing length becomes the resume offset; a missing file is created, so the
		// download starts at offset 0.
		if(localFile.exists()){
			lastDownloadSize = localFile.length();
			Log.i("zhy", "file exists, size = "+lastDownloadSize);
		}
		else{
			try {
				localFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		downloadAsyn(lastDownloadSize);
	}
	
	public void pause()		//暂停下载
	{
		mState = DownloadState.STOP;
	}
	
	public void stop()
	{
		mState = DownloadState.STOP;
	}
}
