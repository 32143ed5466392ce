/*
 * Hands a file URL to Android's DownloadManager and returns the id it assigns, so the system does
 * the transfer and shows the completion notification.
 */
package com.dalrifen.sdk;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

public class FileDownloadUtils {
	/**
	 * Enqueues the file with the system DownloadManager, shown in notifications and saved in
	 * Downloads under fileName, or under the URL's last segment when fileName is empty.
	 */
	public static long downloadByDownloadManager(Context context, String url, String locationID, String adpParam, String fileName) {
		Uri uri = Uri.parse(url);
		if (TextUtils.isEmpty(fileName))
			fileName = uri.getLastPathSegment();
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		return manager.enqueue(request);
	}
}
