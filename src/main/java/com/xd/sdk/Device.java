/*
 * Provides a lazily created singleton device ID that is persisted twice: once in the "xdsdk"
 * SharedPreferences and once in a file under a hidden directory on external storage. On
 * construction the ID is looked up in preferences, then the file, and only then is a random UUID
 * generated. The result is written back to both stores so that either one can restore it later.
 */
package com.xd.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.xd.xdsdk.XDPlatform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

public class Device {

    private static final String DIR =
            Environment.getExternalStorageDirectory() + File.separator + ".zenlelix";

    private static final String KEY = "device_id";

    private static volatile Device instance;

    private SharedPreferences preferences;

    private String id;

    /**
     * Double-checked locking on the volatile field creates at most one instance, and it reads
     * XDPlatform._context, which must be set before the first call.
     */
    public static Device instance() {
        if (instance == null) {
            synchronized (Device.class) {
                if (instance == null) {
                    instance = new Device(XDPlatform._context);
                }
            }
        }
        return instance;
    }

    private Device(Context context) {
        preferences = context.getSharedPreferences("xdsdk", Context.MODE_PRIVATE);
        File file = new File(DIR);
        // The result of mkdirs is ignored, so if the directory is missing, writeToFile just fails
        // and logs.
        file.mkdirs();
        // An ID found in only one store is copied into the other here.
        setId(getId());
    }

    /**
     * After construction the field is non-null, because this method never returns null, so later
     * calls return it directly.
     */
    public String getId() {
        String id = this.id;
        if (id == null) {
            id = preferences.getString(KEY, null);
        }
        if (id == null) {
            id = readFromFile(DIR + File.separator + KEY);
        }
        if (id == null) {
            id = UUID.randomUUID().toString();
        }

        return id;
    }//End:getId

    private void setId(String id) {
        this.id = id;
        if (id != null) {
            preferences.edit().putString(KEY, id).apply();
            writeToFile(DIR + File.separator + KEY, id);
        }
    }//End:setId

    private static String readFromFile(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // Only the first line is read, and null from a missing or unreadable file lets getId
            // fall through.
            return reader.readLine();
        } catch (FileNotFoundException e) {
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void writeToFile(String path, String id) {
        Writer writer = null;
        try {
            // The file is overwritten, and a failure leaves the preferences copy as the only
            // persisted one.
            writer = new FileWriter(path);
            writer.write(id);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }//End:writeToFile

}//End:Class
