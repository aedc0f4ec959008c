/*
 * Streams a URL's body into a caller-supplied file stream in 1 KB chunks, reporting progress
 * through an optional callback and returning the number of bytes written.
 */
package de.meldalio.android.smartphonehilfe.utils.network;

import de.meldalio.android.smartphonehilfe.utils.io.Logger;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class WebUtils {
	public static interface ProgressCallback {
		public void onProgress(long lDownloadedBytes, long lTotalBytes);
	}

	/**
	 * Takes ownership of the output stream: it is closed in the finally block on success, error or
	 * interruption. Any failure is logged and rethrown as a RuntimeException carrying only the
	 * original message. An interrupt seen between chunks restores the flag and stops the loop, so
	 * the returned count can be below the full size.
	 */
	public static long downloadFile(String sFileURL, FileOutputStream fileInWhichToSave,
			ProgressCallback progressCallback) throws Exception {
		long nDownloadedSize = 0;
		InputStream inputStream = null;

		try {
			try {
				URL url = new URL(sFileURL);
				URLConnection connection = url.openConnection();
				connection.setDoInput(true);

				connection.connect();

				inputStream = connection.getInputStream();
				nDownloadedSize = 0;

				// getContentLength is -1 when the server sends no length, and progress is then
				// never reported, since the callback needs a positive total.
				long nTotalSize = connection.getContentLength();
				byte[] buffer = new byte[1024];
				int bufferLength = 0;

				while ((bufferLength = inputStream.read(buffer)) > 0) {
					if (Thread.interrupted()) {
						Thread.currentThread().interrupt();
						inputStream.close();
						break;
					}

					fileInWhichToSave.write(buffer, 0, bufferLength);
					nDownloadedSize += bufferLength;

					if ((progressCallback != null) && (nTotalSize > 0)) {
						progressCallback.onProgress(nDownloadedSize, nTotalSize);
					}
				}
			} catch (Throwable e) {
				Logger.error("Utils.loadWebpageContents",
						"Error while downloading file: " + sFileURL);

				throw new RuntimeException("Error while downloading file: " + sFileURL + ": "
						+ e.getMessage());
			}
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}

			if (fileInWhichToSave != null) {
				try {
					fileInWhichToSave.close();
				} catch (Exception e) {
				}
			}
		}

		return nDownloadedSize;
	}
}
