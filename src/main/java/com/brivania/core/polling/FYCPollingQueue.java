/*
 * Keeps an ordered queue of HTTP polling tasks, persists it through FYStorageUtils, and sends the
 * head task on the main thread. Each task is keyed by the flag, an underscore and its id;
 * cacheList holds the order and cacheMap the tasks, and each add, update or removal writes the
 * same change to storage, encrypted when a password is given. tick starts a cycle, startRequest
 * waits timeInterval seconds and sends the first task through FYVolley, and the response goes to
 * the listener, which calls next to drop the task and go on or retry to send it again.
 */
package com.brivania.core.polling;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.brivania.core.model.FYCPollingQueueResponse;
import com.brivania.core.networkservice.FYNetErrorResponse;
import com.brivania.core.utils.FYLog;
import com.brivania.core.utils.FYStorageUtils;
import com.brivania.core.utils.FYStringUtils;
import com.brivania.core.volley.FYVolley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FYCPollingQueue {
    /**
     * Storage key for the list of queued ids; it is always used with the flag prefix, so queues
     * with different flags keep separate lists.
     */
    private static final String POLL_REQUEST_QUEUE_LIST = "FY_POLL_REQUEST_QUEUE_LIST";

    private String flag;
    /**
     * When null or empty, task maps are stored in plain form; otherwise each read and write goes
     * through the encrypted storage calls with this password.
     */
    private String password;
    private FYCPollingQueueListener requestQueueListener;
    /**
     * cacheList fixes the polling order, first added first polled, while cacheMap finds a task by
     * its prefixed id; the two are changed together.
     */
    private ArrayList<String> cacheList;
    private Map<String, FYCPollingQueueTask> cacheMap;
    private FYVolley volley;
    private Handler mHandler;
    /**
     * True from tick until a poll finds the queue empty; while true, further tick calls do
     * nothing.
     */
    private boolean isExecuting;
    /**
     * Delay in seconds before the next request, 1 by default, replaced by retry and reset by
     * removeTask.
     */
    private int timeInterval;
    /**
     * Number of responses received since the last removal, copied into each response before it is
     * incremented.
     */
    private int retryTimes;

    private FYStorageUtils storageUtils;

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public FYCPollingQueue(String flag, FYCPollingQueueListener requestQueueListener) {
        this(flag, null, requestQueueListener);
    }

    public FYCPollingQueue(String flag, String password, FYCPollingQueueListener requestQueueListener) {
        this.flag = flag;
        this.password = password;
        this.requestQueueListener = requestQueueListener;
        cacheList = new ArrayList<String>();
        cacheMap = new HashMap<String, FYCPollingQueueTask>();
        isExecuting = false;
        timeInterval = 1;
        retryTimes = 0;
        volley = new FYVolley(Request.Method.POST);
        storageUtils = new FYStorageUtils();
        mHandler = new Handler(Looper.getMainLooper());
        // Tasks saved by an earlier queue with the same flag are restored into the caches before
        // any other call.
        loadFromStorage(this.appendFlag(POLL_REQUEST_QUEUE_LIST));
    }

    /**
     * 添加任务
     *
     * @param task 任务
     */
    public void addTask(FYCPollingQueueTask task) {
        if (task == null) {
            FYLog.d("task null");
            return;
        }
        if (FYStringUtils.isEmpty(task.getTaskId())) {
            FYLog.d("taskId empty");
            return;
        }
        if (FYStringUtils.isEmpty(task.getUrl())) {
            FYLog.d("url empty");
            return;
        }
        // Cache and storage are written under one lock so the queue's other locked methods see
        // both writes together. Adding an id that is already queued appends a second list entry
        // while the map keeps only the newer task.
        synchronized (this) {
            addTaskToCache(appendFlag(task.getTaskId()), task);
            addTaskToStorage(appendFlag(task.getTaskId()), task);
        }
    }

    /**
     * 更新任务中的参数
     *
     * @param taskId 任务id
     * @param params 更新参数
     */
    public void updateTask(String taskId, Map params) {
        if (FYStringUtils.isEmpty(taskId)) {
            FYLog.i("taskId empty");
            return;
        }
        if (params == null || params.isEmpty()) {
            FYLog.i("params empty");
            return;
        }
        synchronized (this) {
            // params are merged with putAll into the task's existing params, so {page=1} updated
            // with {page=2, size=10} becomes {page=2, size=10}.
            updateTaskFromCache(appendFlag(taskId), params);
            updateTaskFromStorage(appendFlag(taskId), params);
        }
    }

    /**
     * 删除任务
     *
     * @param taskId 任务id
     */
    public void removeTask(String taskId) {
        if (FYStringUtils.isEmpty(taskId)) {
            FYLog.d("taskId empty");
            return;
        }
        // Removing a task also puts the interval back to 1 second and the retry count to 0.
        this.removeTaskWithFlagTaskId(appendFlag(taskId));
        resetDelay();
    }

    /**
     * 获取某一任务
     *
     * @param taskId 任务id
     * @return 任务
     */
    public FYCPollingQueueTask getTask(String taskId) {
        if (FYStringUtils.isEmpty(taskId)) {
            return null;
        }
        synchronized (this) {
            if (cacheList.isEmpty()) {
                return null;
            }
            String flagTaskId = appendFlag(taskId);
            return cacheMap.get(flagTaskId);
        }
    }

    /**
     * 获取所有任务
     *
     * @return 任务列表
     */
    public List<FYCPollingQueueTask> getAllTask() {
        synchronized (this) {
            // An empty queue gives null rather than an empty list; an id whose stored map could
            // not be loaded gives a null element.
            if (cacheList.isEmpty()) {
                return null;
            }
            List<FYCPollingQueueTask> taskList = new ArrayList<FYCPollingQueueTask>();
            for (String flagTaskId : cacheList) {
                taskList.add(cacheMap.get(flagTaskId));
            }
            return taskList;
        }
    }

    /**
     * 轮询心跳
     */
    public void tick() {
        // Only the first tick of a cycle schedules a request; later ticks return until the queue
        // empties.
        if (isExecuting) {
            return;
        }
        isExecuting = true;
        this.startRequest();
    }

    private String appendFlag(String taskId) {
        // For flag pay and task id 42 the key is pay_42.
        return flag + "_" + taskId;
    }

    private void loadFromStorage(String listKey) {
        List list = null;
        try {
            // A storage failure is printed and treated like an empty list, leaving the queue
            // empty.
            list = storageUtils.getList(listKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (list == null || list.isEmpty()) {
            return;
        }

        // Every stored id goes into the order list, but only ids whose map loads get a task; the
        // others are dropped later by findFirst.
        cacheList.addAll(list);
        for (Object object : list) {
            Map map = null;
            if (FYStringUtils.isEmpty(password)) {
                map = storageUtils.getMap((String) object);
            } else {
                map = storageUtils.getDecryptMap((String) object, password);
            }

            if (map != null && !map.isEmpty()) {
                FYCPollingQueueTask task = FYCPollingQueueTask.getTask(map);
                cacheMap.put((String) object, task);
            }
        }
        FYLog.d("flag:" + flag + ">>cacheList:" + cacheList);
        FYLog.d("flag:" + flag + ">>cacheMap:" + cacheMap);
    }

    /**
     * 删除任务
     *
     * @param flagTaskId 任务id
     */
    private void removeTaskWithFlagTaskId(String flagTaskId) {
        if (FYStringUtils.isEmpty(flagTaskId)) {
            FYLog.d("flagTaskId empty");
            return;
        }
        synchronized (this) {
            removeTaskFromCache(flagTaskId);
            removeTaskFromStorage(flagTaskId);
        }
    }

    private FYCPollingQueueTask findFirst() {
        String flagTaskId;
        FYCPollingQueueTask task;
        synchronized (this) {
            // An empty id at the head returns null and so ends the cycle.
            if (cacheList.isEmpty()) {
                return null;
            }
            flagTaskId = cacheList.get(0);
            if (FYStringUtils.isEmpty(flagTaskId)) {
                return null;
            }
            task = cacheMap.get(flagTaskId);
        }
        // A head id with no task is removed from cache and storage outside the lock and the search
        // repeats, one recursive call per stale id.
        if (task == null) {
            this.removeTaskWithFlagTaskId(flagTaskId);
            return this.findFirst();
        }
        return task;
    }

    private void startRequest() {
        // The delay is timeInterval times 1000 milliseconds, e.g. retry(5) waits 5000 ms, and the
        // runnable runs on the main looper.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                FYCPollingQueueTask task = findFirst();
                if (task != null) {
                    request(task);
                } else {
                    // The only place the cycle ends; a later tick starts a new one.
                    isExecuting = false;
                }
            }
        }, timeInterval * 1000);
    }


    private void request(final FYCPollingQueueTask task) {
        if (task == null) {
            return;
        }

        volley.request(task.getUrl(), task.getParams(), new FYVolley.FYVolleyResponse() {
            @Override
            public void onResponse(boolean isSuccess, String body, Map httpInfo) {
                // Without a readable response_info.status_code in httpInfo the status becomes
                // 1001.
                int httpStatus = new FYNetErrorResponse(httpInfo, false).getNetCode();
                FYCPollingQueueResponse response = new FYCPollingQueueResponse();
                response.setResult(body);
                response.setHttpStatus(httpStatus);
                response.setTimeInterval(timeInterval);
                response.setTask(task);
                // retryTimes is copied before upDelay runs, so the first response after a removal
                // reports 0, the next 1, and so on.
                response.setRetryTimes(retryTimes);

                upDelay();

                if (requestQueueListener != null) {
                    requestQueueListener.response(response);
                }
            }
        });
    }

    private void upDelay() {
        this.retryTimes = this.retryTimes + 1;
    }

    private void resetDelay() {
        this.retryTimes = 0;
        this.timeInterval = 1;
    }

    private void addTaskToCache(String flagTaskId, FYCPollingQueueTask task) {
        cacheList.add(flagTaskId);
        cacheMap.put(flagTaskId, task);
    }

    /**
     * 移除任务，开始下一次轮询
     *
     * @param taskId 任务id
     */
    public void next(String taskId) {
        // With a non-empty id this drops the task, resets the interval and retry count, then
        // schedules the new head after 1 second; isExecuting stays true, so polling continues only
        // through next or retry.
        this.removeTask(taskId);
        this.startRequest();
    }

    /**
     * 用于轮询继续
     *
     * @param interval 时间间隔，单位：秒
     */
    public void retry(int interval) {
        // Keeps the head task and sends it again after interval seconds; the interval stays in
        // force for later polls until a task is removed.
        this.timeInterval = interval;
        this.startRequest();
    }

    private void addTaskToStorage(String flagTaskId, FYCPollingQueueTask task) {
        // The id is appended to the stored list under the prefixed list key and the task's map is
        // saved under its own prefixed id.
        storageUtils.setListItem(this.appendFlag(POLL_REQUEST_QUEUE_LIST), flagTaskId);
        Map map = task.getMap();
        if (FYStringUtils.isEmpty(password)) {
            storageUtils.setMap(flagTaskId, map);
        } else {
            storageUtils.setEncryptMap(flagTaskId, map, password);
        }
    }

    private void updateTaskFromCache(String flagTaskId, Map params) {
        FYCPollingQueueTask task = cacheMap.get(flagTaskId);
        if (task == null) {
            return;
        }
        Map map = task.getParams();
        if (map == null) {
            return;
        }
        map.putAll(params);

        task.setParams(map);
        cacheMap.put(flagTaskId, task);
    }

    /**
     * Reads the stored copy back, rebuilds a task, merges params and writes it again,
     * independently of the cache, so the stored params change even when the cached task has none.
     */
    private void updateTaskFromStorage(String flagTaskId, Map params) {
        Map map = null;
        if (FYStringUtils.isEmpty(password)) {
            map = storageUtils.getMap(flagTaskId);
        } else {
            map = storageUtils.getDecryptMap(flagTaskId, password);
        }

        if (map == null) {
            return;
        }
        FYCPollingQueueTask temTask = FYCPollingQueueTask.getTask(map);
        if (temTask == null) {
            return;
        }

        Map temMap = temTask.getParams();
        if (temMap == null) {
            return;
        }
        temMap.putAll(params);
        temTask.setParams(temMap);
        Map saveMap = temTask.getMap();
        if (FYStringUtils.isEmpty(password)) {
            storageUtils.setMap(flagTaskId, saveMap);
        } else {
            storageUtils.setEncryptMap(flagTaskId, saveMap, password);
        }
    }

    private void removeTaskFromCache(String flagTaskId) {
        // ArrayList.remove(Object) removes only the first matching entry, so an id added twice
        // leaves one in the order list.
        cacheList.remove(flagTaskId);
        cacheMap.remove(flagTaskId);
    }

    private void removeTaskFromStorage(String flagTaskId) {
        storageUtils.removeListItem(this.appendFlag(POLL_REQUEST_QUEUE_LIST), flagTaskId);
        storageUtils.removeValue(flagTaskId);
    }

    /**
     * 删除所有任务
     */
    public void removeAllTask() {
        // Unlike removeTask this does not reset the interval or retry count.
        synchronized (this) {
            if (cacheList.isEmpty()) {
                return;
            }
            // iterate over a copy, removeTaskFromCache shrinks cacheList
            for (String flagTaskId : new ArrayList<String>(cacheList)) {
                if (FYStringUtils.isEmpty(flagTaskId)) {
                    continue;
                }
                this.removeTaskFromCache(flagTaskId);
                this.removeTaskFromStorage(flagTaskId);
            }
        }
    }

    /**
     * Receives each response; polling continues only when the implementation then calls next or
     * retry.
     */
    public interface FYCPollingQueueListener {
        void response(FYCPollingQueueResponse response);
    }
}
