/*
 * FYCPollingQueueTask holds one queued request: an id, a URL and string parameters. getMap
 * flattens it under the keys task_id, url and params so it can be stored, and getTask rebuilds a
 * task from such a map.
 */
package com.brivania.core.polling;

import java.util.HashMap;
import java.util.Map;

/**
 * 轮询队列中的一个任务: 任务id, 请求地址和请求参数; getMap / getTask 用于存储和恢复
 */
public class FYCPollingQueueTask {

    private static final String TASK_ID = "task_id";
    private static final String URL = "url";
    private static final String PARAMS = "params";

    private String taskId;
    private String url;
    private Map<String, String> params;

    public FYCPollingQueueTask(String taskId, String url, Map<String, String> params) {
        this.taskId = taskId;
        this.url = url;
        this.params = params;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Map getMap() {
        Map map = new HashMap();
        map.put(TASK_ID, taskId);
        map.put(URL, url);
        // The params map is put in by reference, so later changes to the task's map show in the
        // returned map too.
        map.put(PARAMS, params);
        return map;
    }

    /**
     * 由 getMap 存下的 Map 还原任务, Map 为空时返回 null
     */
    public static FYCPollingQueueTask getTask(Map map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        Object storedParams = map.get(PARAMS);
        // When params is missing or is not a Map, the task is rebuilt with an empty parameter map.
        if (storedParams instanceof Map) {
            for (Object key : ((Map) storedParams).keySet()) {
                Object value = ((Map) storedParams).get(key);
                // String.valueOf turns a value read back as a number, such as 7, into "7"; null
                // values stay null.
                params.put(String.valueOf(key), value == null ? null : String.valueOf(value));
            }
        }
        // task_id and url are cast to String, so a non-string value stored under either key throws
        // ClassCastException.
        return new FYCPollingQueueTask((String) map.get(TASK_ID), (String) map.get(URL), params);
    }
}
