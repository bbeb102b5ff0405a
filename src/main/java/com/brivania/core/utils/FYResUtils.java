/*
 * Static accessors for the application's resources, reached through FYAPP's Application. Methods
 * taking an int read a value by resource id. Most methods taking a name turn it into an id with
 * Resources.getIdentifier in the app's own package, which yields 0 when no resource of that type
 * and name exists. getResourceIdNew instead reads field values from the generated R class by
 * reflection, and getStyleable uses it.
 */
package com.brivania.core.utils;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.brivania.core.base.FYAPP;

import java.lang.reflect.Field;

/**
 * 获取资源文件的id
 */
public class FYResUtils {
    public static Drawable getDrawableRes(int res) {
        return ContextCompat.getDrawable(FYAPP.getInstance().getApplication(), res);
    }

    public static int getColorRes(int res) {
        return ContextCompat.getColor(FYAPP.getInstance().getApplication(), res);
    }

    public static String getStringRes(int res) {
        return FYAPP.getInstance().getApplication().getResources().getString(res);
    }

    /**
     * An empty name gives "". An unknown non-empty name resolves to id 0, and getString(0) throws
     * Resources.NotFoundException.
     */
    public static String getStringRes(String name) {
        if (FYStringUtils.isEmpty(name)) {
            return "";
        }
        return getStringRes(getStringId(name));
    }

    /**
     * Same lookup as getAnimId.
     */
    public static int getAnimRes(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "anim", FYAPP.getInstance().getApplication().getPackageName());
    }

    /**
     * Converts to whole pixels, unlike getDimension, which keeps the fractional value.
     */
    public static int getDimensionPixelSize(int size) {
        return FYAPP.getInstance().getApplication().getResources().getDimensionPixelSize(size);
    }

    public static float getDimension(int dimen) {
        return FYAPP.getInstance().getApplication().getResources().getDimension(dimen);
    }

    public static int getLayoutId(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "layout", FYAPP.getInstance().getApplication().getPackageName());
    }

    public static int getStringId(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "string", FYAPP.getInstance().getApplication().getPackageName());
    }

    public static int getDrawableId(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "drawable", FYAPP.getInstance().getApplication().getPackageName());
    }

    public static int getStyleId(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "style", FYAPP.getInstance().getApplication().getPackageName());
    }

    public static int getStyleable(String name) {
        // Yields the value found in R's styleable class, or 0 when none is found. On success the
        // reflective lookup runs twice.
        if (null != getResourceIdNew(name, "styleable")){
            return (int) getResourceIdNew(name, "styleable");
        }else {
            return 0;
        }
    }

    public static int getAnimId(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "anim", FYAPP.getInstance().getApplication().getPackageName());
    }

    public static int getId(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "id", FYAPP.getInstance().getApplication().getPackageName());
    }

    public static int getColorId(String name) {
        return FYAPP.getInstance().getApplication().getResources().getIdentifier(name, "color", FYAPP.getInstance().getApplication().getPackageName());
    }

    public static Object getResourceIdNew(String name, String type) {
        // The R class is looked up under the package name. If no such class loads, the catch
        // returns null.
        String rClassName = FYAPP.getInstance().getApplication().getPackageName() + ".R";
        try {
            Class<?> rClass = Class.forName(rClassName);
            // getClasses lists R's public nested classes. The one whose simple name equals type is
            // searched for a public field named name.
            Class<?>[] classes = rClass.getClasses();
            for (Class<?> clazz : classes) {
                if (clazz.getSimpleName().equals(type)) {
                    for (Field field : clazz.getFields()) {
                        if (field.getName().equals(name)) {
                            // R fields are static, so they are read with a null receiver.
                            return field.get(null);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Null means the class, nested type or field was not found, or reading it failed.
            return null;
        }
        return null;
    }
}
