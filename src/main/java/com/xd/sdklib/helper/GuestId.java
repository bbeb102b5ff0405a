/*
 * Keeps a guest id in two places: a private SharedPreferences entry, and a file in a fixed
 * external-storage directory named from the constructor's postfix. The file lets the id be
 * restored when the preferences are cleared. setGuestId writes both. getGuestId prefers the
 * preferences; when they hold "" it falls back to the file and copies that id back into the
 * preferences. cleanGuestId blanks the preference and deletes the file. An empty string stands for
 * no id throughout.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class GuestId {
    private static final String PREFS_NAME = "XDGuestIdPrefsFile";
    /**
     * Prefix of the id file name, so postfix "abc" gives XDGuestIdPrefsFile_abc.xd.
     */
    private static final String xdPreFilename = "XDGuestIdPrefsFile_";
    /**
     * The id file of this instance, named by the constructor for its postfix.
     */
    private String xdfilename = "";
    /**
     * Evaluated once, when the class loads. The files sit directly in this one directory, which is
     * created with mkdir on the first write if missing.
     */
    private static final String filepath = Environment.getExternalStorageDirectory().getPath() + "/zenlelix";
    private Context context = null;
    public GuestId(Context pContext,String postfix) {
        context = pContext;
        setXdfilename(getXdPreFileName() + postfix + ".xd");
    }

    /**
     * Only MEDIA_MOUNTED counts as writable, while reading below also accepts
     * MEDIA_MOUNTED_READ_ONLY.
     */
    private boolean isExternalStorageWritable() {
        boolean mExternalStorageWriteable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            mExternalStorageWriteable = true;
        }
        return mExternalStorageWriteable;
    }

    private boolean isExternalStorageReadable() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can at least read the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    private void setStorageUUID(String uuid) {
        if(isExternalStorageWritable()) {
            File storage = new File(filepath);
            if (!storage.exists()) {
                storage.mkdir();
                Log.v("mkdir---->", "success");
            }
            String filename = storage + "/" + xdfilename;

            File myFile = new File(filename);
            // An existing file is overwritten, so the file and the preferences hold the same id.
            if (!myFile.isDirectory()) {
                try {
                    // Write failures are only logged, so setGuestId still completes with the id
                    // kept in the preferences alone.
                    myFile.createNewFile();
                    FileOutputStream fOut = new FileOutputStream(myFile);
                    try {
                        fOut.write(uuid.getBytes());
                    } finally {
                        fOut.close();
                    }

                } catch (IOException e) {
                    Log.v("createNewfile---->", "error");
                }
            }
        }else{
            Log.v("no write right ---->", "error");
        }
    }

    private String getStorageUUID() {
        if(isExternalStorageReadable()){
            try {
                File myFile = new File(filepath + "/" + xdfilename);
                if (myFile.isFile() && myFile.exists()) {
                    FileReader fr = new FileReader(myFile);
                    try {
                        BufferedReader br = new BufferedReader(fr);
                        // Only the first line is returned. An empty file yields "", no stored id.
                        String line = br.readLine();
                        return line == null ? "" : line;
                    } finally {
                        fr.close();
                    }
                } else {
                    System.out.println("找不到指定的文件");
                }
            } catch (Exception e) {
                System.out.println("读取文件内容出错");
                e.printStackTrace();
            }
        }
        return "";
    }

    private void setSharedPreference(String uuid){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("uuid",uuid);
        // commit writes to disk before returning, unlike apply.
        editor.commit();
    }

    /**
     * Preferences are written first, so if the file write fails the id survives only in the
     * preferences.
     */
    public void setGuestId(String uuid){
        setSharedPreference(uuid);
        setStorageUUID(uuid);
    }

    public String getGuestId(){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        String uuid = settings.getString("uuid", "");
        // If app data was cleared but the external file remains, the preferences give "" and the
        // file gives the old id, which is written back and returned.
        if(uuid.equals("")){
            String getUuid = getStorageUUID();
            if(getUuid.equals("")){
                return "";
            }else{
                setSharedPreference(getUuid);
                Log.v("getGuestId","get uuid from file success " + getUuid);
                return getUuid;
            }
        }else{
            Log.v("getGuestId","get uuid from sharedPreference success " + uuid);
            return uuid;
        }
    }

    public void cleanGuestId(){
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The preference is set to "" rather than removed, and getGuestId treats "" the same as
        // absent.
        editor.putString("uuid","");
        editor.commit();
        Log.v("cleanGuestId","clear sharedPreferences uuid success success");

        File myFile = new File(filepath + "/" + xdfilename);
        if (myFile.exists() && myFile.isFile()) {
            myFile.delete();
        }
    }

    /**
     * Changes the file that later reads, writes and deletes use. The preference name and key stay
     * fixed, so instances with different postfixes share one preference value.
     */
    public void setXdfilename(String xdfilename) {
        this.xdfilename = xdfilename;
    }

    public static String getXdPreFileName() {
        return xdPreFilename;
    }
}
