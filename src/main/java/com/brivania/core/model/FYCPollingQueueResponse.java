/*
 * Carries the outcome of one polling request from the queue to its listener: the response body, a
 * status code taken from the HTTP info, the task that was sent, and the queue's interval and retry
 * count at the moment the response arrived.
 */
package com.brivania.core.model;

import com.brivania.core.polling.FYCPollingQueueTask;
import com.brivania.core.utils.FYStringUtils;

public class FYCPollingQueueResponse {

    private int               httpStatus;
    private String            result;
    private int               retryTimes;
    private int               timeInterval;
    /**
     * The task that was requested, so the listener can pass its id to next or decide to call retry
     * instead.
     */
    private FYCPollingQueueTask task;

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public String getResult() {
        return FYStringUtils.clearNull(result);
    }

    public void setResult(String result) {
        this.result = result;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public FYCPollingQueueTask getTask() {
        return task;
    }

    public void setTask(FYCPollingQueueTask task) {
        this.task = task;
    }

}
