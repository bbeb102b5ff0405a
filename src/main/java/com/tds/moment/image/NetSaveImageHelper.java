/*
 * Downloads an image from a URL into a folder in external storage and reports the outcome through
 * SaveImageCallback via Async.runOnUIThread. download hands the work to Async's pool, where the
 * connection opens, the body streams to a file named by the URL-safe Base64 of the URL, and the
 * file is renamed with a random number and an extension guessed from its header. Caught failures
 * are reported as false with a null file.
 */
package com.tds.moment.image;

import android.os.Environment;

import com.tds.moment.Async;
import com.tds.moment.NetworkException;
import com.tds.moment.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class NetSaveImageHelper {


    /**
     * Applied only to connecting; no read timeout is set here.
     */
    public static final int CONNECTION_TIMEOUT = 1000 * 6;// 连接服务器超时时间（单位：毫秒）

	private static final String MEDIA_DIR = "Moment_Media";// 默认下载图片的文件夹名

	public static void download(final String urlStr, final SaveImageCallback callback) {
		Async.runOnPool(new Runnable() {
			@Override
			public void run() {
				try {
					saveImageToFile(urlStr, callback);
				} catch (IOException | NetworkException e) {
					e.printStackTrace();
					notifyResult(callback, false, null);
				}
			}
		});
	}


	/**
	 * Opening does not connect yet; the request goes out when saveImageToFile asks for the input
	 * stream, which throws IOException for HTTP error responses.
	 */
	private static HttpURLConnection  createDownloadImageUrlConnection(String urlStr) throws IOException, NetworkException {
        HttpURLConnection urlConnection;
        urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
        urlConnection.setDoInput(true);
        urlConnection.setUseCaches(false);

        return urlConnection;
	}


    private static void saveImageToFile(String urlStr, SaveImageCallback callback) throws IOException, NetworkException {

        final HttpURLConnection downloadImgConnection = createDownloadImageUrlConnection(urlStr);
        InputStream inputStream = downloadImgConnection.getInputStream();
        writeToFile(inputStream, urlStr, callback);

    }


    /**
     * Copies the body in 1 KB chunks, then reopens the saved file to read its header for renaming;
     * all three streams are closed in finally on every path through the try.
     */
    private static void writeToFile(InputStream inputStream, String urlStr, SaveImageCallback callback) {
        FileOutputStream fileOutputStream = null;
        FileInputStream imageInputStream = null;
        File handleImageFile = null;

        File mediaFileDir = constructorMediaFileDir();

        try {
            int byteread;
            byte[] bytes = new byte[1024];
            // '/' is replaced in the encoding, so the name stays a single path segment inside the
            // media folder.
            File file = new File(mediaFileDir, Utils.encodeToBase64(urlStr));
            fileOutputStream = new FileOutputStream(file);
            while ((byteread = inputStream.read(bytes)) != -1) {
                fileOutputStream.write(bytes, 0, byteread);
                fileOutputStream.flush();
            }

            imageInputStream = new FileInputStream(file);
            // If readType finds no known format it throws before renaming, the catch reports
            // failure, and the Base64-named file stays on disk.
            handleImageFile = renameFile(file, imageInputStream);
            // renameTo's result is ignored in renameFile, so success is judged by whether the
            // destination file exists.
            boolean saveSuccess = handleImageFile.exists();

            notifyResult(callback, saveSuccess, handleImageFile);


        } catch (Exception e) {
            e.printStackTrace();
            notifyResult(callback, false, null);
        } finally {
            Utils.closeQuietly(fileOutputStream);
            Utils.closeQuietly(imageInputStream);
            Utils.closeQuietly(inputStream);
        }

    }

    /**
     * Runs the callback through Async.runOnUIThread rather than on the worker thread; the callback
     * must not be null.
     */
    private static void notifyResult(final SaveImageCallback callback, final boolean success, final File file) {
        Async.runOnUIThread(
                new Runnable() {
                    @Override
                    public void run() {
                        callback.callback(success, file);
                    }
                }
        );
    }

    /**
     * mkdir creates only this one level and its result is unchecked; if the folder cannot be made,
     * the FileOutputStream in writeToFile throws and the save is reported as failed.
     */
    private static File constructorMediaFileDir() {
		File rootDir = Environment.getExternalStorageDirectory();
		
		File mediaFileDir = new File(rootDir, MEDIA_DIR);
		if(!mediaFileDir.exists()) mediaFileDir.mkdir();
		
		return mediaFileDir;
	}


    /**
     * Reads up to 10 header bytes; a shorter file leaves zeros in the rest of the array. The new
     * name appends a random 0 to 999 and the extension to the full path, e.g.
     * ".../Moment_Media/abc" plus 417 plus ".png" gives ".../Moment_Media/abc417.png".
     */
    private static File renameFile(File file, FileInputStream imageInputStream) throws IOException {

        byte[] handleData = new byte[10];

        imageInputStream.read(handleData, 0, handleData.length);// 读取文件头用于判断图片格式
        Random random = new Random();
        String fileName = file.getAbsoluteFile() + String.valueOf(random.nextInt(1000)) + ImageSuffix.readType(handleData);
        File destFile = new File(fileName);

        file.renameTo(destFile);
        // After a successful rename the old path is gone, so this only matters if renameTo failed;
        // deletion is scheduled for VM exit, not done now.
        file.deleteOnExit();// 原文件删除
        return destFile;
    }

}
