/*
 * Static file helpers for the update flow: hash a downloaded package, hand it to the system
 * installer, and check for or remove it by path.
 */
package com.lanrovex.zhy.update;

import android.content.Intent;
import android.net.Uri;

import com.lanrovex.zhy.ZuiHYProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

public class FileUtil {
	public static String md5sum(String path)	//文件内容的MD5，32位十六进制
	{
		// Any failure, such as a missing file, returns an empty string, which never equals a
		// 32-digit hex digest.
		try (InputStream is = new FileInputStream(path)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[100*1024];
			int len = 0;
			while((len = is.read(buf)) != -1){
				md5.update(buf, 0, len);
			}
			// Signum 1 keeps the digest positive, and %032x puts back leading zeros that
			// BigInteger drops, so the result is always 32 lowercase digits.
			return String.format("%032x", new BigInteger(1, md5.digest()));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static void installApk(String path)	//交给系统安装器
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
		// ZuiHYProject.instance must already be set by onCreate, or this call throws.
		ZuiHYProject.instance.startActivity(intent);
	}

	public static void deleteFile(String path)
	{
		new File(path).delete();
	}

	public static boolean isFileExist(String path)
	{
		return new File(path).exists();
	}
}
