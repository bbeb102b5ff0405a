package com.brivania.core.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.brivania.core.base.FYAPP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 存储信息管理类，该管理类支持String Float Int Bool数据的存储
 */
public class FYStorageUtils {

    /// 本地存储文件名
    private static final String FY_STORAGE_PREFERENCES = "FY_STORAGE_PREFERENCES";

    /// 本地持久化存储
    private final SharedPreferences preferences;

    /**
     * 构造函数
     */
    public FYStorageUtils() {
        // 初始化持久化存储
        preferences = FYAPP.getInstance().getApplication().getSharedPreferences(FY_STORAGE_PREFERENCES, Context.MODE_PRIVATE);
    }

    // region 字符串
    /**
     * 设置字符串
     *
     * @param key      Key
     * @param strValue 字符串
     */
    public void setString(String key, String strValue) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 值为空，返回
        if (strValue == null) {
            return;
        }
        // 存储
        preferences.edit().putString(key, strValue).apply();
    }

    /**
     * 获取字符串
     *
     * @param key Key
     * @return 字符串
     */
    public String getString(String key) {
        // Key为空，返回
        if (key == null) {
            // Keys never written return "" rather than null; only a null key yields null.
            return null;
        }
        // 返回
        return preferences.getString(key, "");
    }

    /**
     * 设置字符串（加密存储）
     *
     * @param key      Key
     * @param secret   AES加密秘钥
     * @param strValue 字符串
     */
    @SuppressLint("TrulyRandom")
    public void setEncryptString(String key, String secret, String strValue) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 秘钥为空，返回
        if (secret == null) {
            return;
        }
        // 值为空，返回
        if (strValue == null) {
            return;
        }
        // 密文
        String strJSON = "";
        // 尝试加密
        try {
            // AES加密
            strJSON = FYAESUtil.encrypt(strValue, secret);
        } catch (Exception e) {
            // If encryption throws, nothing is stored, so any previous value under this key
            // stays.
            e.printStackTrace();
            return;
        }

        // 存储
        setString(key, strJSON);
    }

    /**
     * 获取字符串（解密）
     *
     * @param key    Key
     * @param secret AES加密秘钥
     * @return 解密后的字符串
     */
    public String getDecryptString(String key, String secret) {
        // Key为空，返回
        if (key == null) {
            return null;
        }
        // 秘钥为空，返回
        if (secret == null) {
            return null;
        }
        // 获取密文
        String strJSON = getString(key);
        // 明文
        String strObject = "";

        // 尝试解密
        try {
            // AES解密
            strObject = FYAESUtil.decrypt(secret, strJSON);
        } catch (Exception e) {
            // On failure the empty string is returned rather than null, so callers cannot tell a
            // missing key from a failed decrypt by null alone.
            e.printStackTrace();
        }

        // 返回
        return strObject;
    }

    // endregion 字符串

    // region 整型

    /**
     * 设置整型
     *
     * @param key      Key
     * @param iIntegerValue 整型
     */
    public void setInteger(String key, int iIntegerValue) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 存储
        preferences.edit().putInt(key, iIntegerValue).apply();
    }

    /**
     * 获取整型
     *
     * @param key Key
     * @return 整型
     */
    public int getInteger(String key) {
        // Key为空，返回
        if (key == null) {
            return 0;
        }
        // 返回
        return preferences.getInt(key, 0);
    }
    // endregion

    // region 浮点型
    /**
     * 设置浮点值
     *
     * @param key      Key
     * @param fFloatValue 浮点值
     */
    public void setFloat(String key, float fFloatValue) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 存储
        preferences.edit().putFloat(key, fFloatValue).apply();
    }

    /**
     * 获取浮点值
     *
     * @param key Key
     * @return 浮点值
     */
    public float getFloat(String key) {
        // Key为空，返回
        if (key == null) {
            return 0f;
        }
        // 返回
        return preferences.getFloat(key, 0f);
    }
    // endregion

    // region 布尔型
    /**
     * 设置bool值
     *
     * @param key      Key
     * @param bBoolValue 布尔值
     */
    public void setBool(String key, boolean bBoolValue) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 存储
        preferences.edit().putBoolean(key, bBoolValue).apply();
    }

    /**
     * 获取bool值
     *
     * @param key Key
     * @return BOOL值
     */
    public boolean getBool(String key) {
        // Key为空，返回
        if (key == null) {
            return false;
        }
        // 返回
        return preferences.getBoolean(key, false);
    }
    // endregion

    // region 字典
    /**
     * 设置Map
     *
     * @param key     Key
     * @param mapData Map
     */
    public void setMap(String key, Map mapData) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // Map为空，返回
        if (mapData == null) {
            return;
        }

        // 转换为JSON字符串存储
        setString(key, FYJSONUtils.mapToJSON(mapData));
    }

    /**
     * 获取Map
     *
     * @param key Key
     * @return Map
     */
    public Map getMap(String key) {
        // Key为空，返回
        if (key == null) {
            return null;
        }
        // 获取字符串
        String strJSON = getString(key);

        // A missing key reads back as "", so jsonToMap receives an empty string rather than null.
        return FYJSONUtils.jsonToMap(strJSON);
    }

    /**
     * 设置Map（加密存储）
     *
     * @param key     Key
     * @param mapData Map
     * @param secret  AES加密秘钥
     */
    @SuppressLint("TrulyRandom")
    public void setEncryptMap(String key, Map mapData, String secret) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // Map为空，返回
        if (mapData == null) {
            return;
        }
        // 秘钥为空，返回
        if (secret == null) {
            return;
        }

        // 加密存储
        setEncryptString(key, secret, FYJSONUtils.mapToJSON(mapData));
    }

    /**
     * 获取Map（解密）
     *
     * @param key    Key
     * @param secret AES加密秘钥
     * @return Map
     */
    public Map getDecryptMap(String key, String secret) {
        // Key为空，返回
        if (key == null) {
            return null;
        }
        // 秘钥为空，返回
        if (secret == null) {
            return null;
        }

        // 解密成字典
        return FYJSONUtils.jsonToMap(getDecryptString(key, secret));
    }

    /**
     * 设置Map项目
     *
     * @param key      Map的Key
     * @param mapKey   Map键值
     * @param mapValue Map键值对应的值
     */
    public void setMapItem(String key, String mapKey, String mapValue) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // Map的键值，返回
        if (mapKey == null) {
            return;
        }
        // Map的值，返回
        if (mapValue == null) {
            return;
        }

        // 获取Map
        Map map = getMap(key);
        // map为空则初始化一个Map
        if (map == null) {
            // Raw HashMap: values from the stored JSON and the new String value may be mixed
            // types; getMapItem returns them through toString().
            map = new HashMap();
        }

        // 添加Map值
        map.put(mapKey, mapValue);

        // 将Map存储
        setMap(key, map);
    }

    /**
     * 获取Map项目
     *
     * @param key     Map的Key
     * @param mapKey  Map键值
     * @return Map键值对应的值
     */
    public String getMapItem(String key, String mapKey) {
        // Key为空，返回
        if (key == null) {
            return null;
        }
        // Map的键值，返回
        if (mapKey == null) {
            return null;
        }
        // 获取Map
        Map map = getMap(key);
        // Map为空
        if (map == null || map.isEmpty()) {
            return null;
        }
        // 获取值
        Object objValue = map.get(mapKey);
        if (objValue == null) {
            return null;
        }

        // 转字符串
        return objValue.toString();
    }

    /**
     * 移除Map项目
     *
     * @param key     Map的Key
     * @param mapKey  Map键值
     */
    public void removeMapItem(String key, String mapKey) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // Map的键值，返回
        if (mapKey == null) {
            return;
        }
        // 获取Map
        Map map = getMap(key);
        // Map为空
        if (map == null || map.isEmpty()) {
            return;
        }
        // The map is rewritten as a whole; a read-modify-write with no locking, so concurrent
        // callers on the same key can lose updates.
        map.remove(mapKey);
        // 保存
        setMap(key, map);
    }

    // endregion 字典

    // region 数组

    /**
     * 设置数组
     *
     * @param key      Key
     * @param listData List
     */
    public void setList(String key, List listData) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 参数为空，返回
        if (listData == null) {
            return;
        }

        // 存储（JSON字符串）
        setString(key, FYJSONUtils.listToJSON(listData));
    }

    /**
     * 获取数组
     *
     * @param key Key
     * @return List
     */
    public List getList(String key) {
        // Key为空，返回
        if (key == null) {
            return null;
        }

        // A missing key reaches jsonToList as "", not null.
        return FYJSONUtils.jsonToList(getString(key));
    }

    /**
     * 设置数组存项目
     *
     * @param key      Key
     * @param listItem 数组项目
     */
    public void setListItem(String key, String listItem) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 参数为空，返回
        if (listItem == null) {
            return;
        }

        // 获取List
        List list = getList(key);
        // List为空，初始化
        if (list == null) {
            // Appends even if the item already exists, so duplicates are kept and the list order
            // is insertion order.
            list = new ArrayList();
        }

        // 加入项目
        list.add(listItem);

        // 重新存储
        setList(key, list);
    }

    /**
     * 获取数组存项目
     *
     * @param key   Key
     * @param index 数组索引
     * @return 数组项目对应的值
     */
    public String getListItem(String key, int index) {
        // Key为空，返回
        if (key == null) {
            return null;
        }

        // 获取List
        List list = getList(key);
        // 空集合
        if (list == null || list.isEmpty()) {
            return null;
        }
        // 索引越界
        if (list.size() <= index) {
            // Only the upper bound is checked; a negative index reaches list.get and throws
            // IndexOutOfBoundsException.
            return null;
        }
        // 获取对应索引的值
        Object objValue = list.get(index);
        if (objValue == null) {
            return null;
        }

        return objValue.toString();
    }

    /**
     * 移除数组项目
     *
     * @param key   Key
     * @param index 项目索引
     */
    public void removeListItem(String key, int index) {
        // Key为空，返回
        if (key == null) {
            return;
        }

        // 获取List
        List list = getList(key);
        // 空集合
        if (list == null || list.isEmpty()) {
            return;
        }
        // 索引越界
        if (list.size() <= index) {
            // Negative index is not rejected here and will throw from list.remove(int).
            return;
        }

        // 移除
        list.remove(index);
        // 保存
        setList(key, list);
    }

    /**
     * 移除数组项目
     *
     * @param key   Key
     * @param item 项目
     */
    public void removeListItem(String key, String item) {
        // Key为空，返回
        if (key == null) {
            return;
        }
        // 参数为空，返回
        if (item == null) {
            return;
        }

        // 获取List
        List list = getList(key);
        // 空集合
        if (list == null || list.isEmpty()) {
            return;
        }

        // 移除
        list.remove(item);
        // 保存
        setList(key, list);
    }

    // endregion 数组

    /***
     *    移除存储值
     *
     *    @param   key     存储的key
     */
    public void removeValue(String key) {
        // Key为空，返回
        if (key == null) {
            return;
        }

        // apply() writes asynchronously; the in-memory value changes at once but the disk write
        // may finish later.
        preferences.edit().remove(key).apply();
    }

}
