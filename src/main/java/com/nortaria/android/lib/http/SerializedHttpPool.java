/*
 * Runs HttpJobs one at a time in the order they were added. The next job starts only after the
 * current job's handler has run and the job has left the list. A job is started only while
 * User.isLogin() is true. If the user is logged out when the next job would start, every queued
 * job is dropped and none of their handlers are called.
 */
package com.nortaria.android.lib.http;

import com.nortaria.android.controller.member.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class SerializedHttpPool {

    /**
     * The job at index 0 is the one that is running or about to run.
     */
    private ArrayList<HttpJob> pool = new ArrayList<HttpJob>();
    private boolean isRunning = false;
    public static SerializedHttpPool httpPool;

    private SerializedHttpPool() {

    }

    public static SerializedHttpPool getInstance() {
        if (null == httpPool)
            httpPool = new SerializedHttpPool();
        return httpPool;
    }

    public void addJob(HttpJob job) {
        pool.add(job);
        // Starts the new job at once when the pool is idle. Otherwise the job waits until the
        // running job finishes and calls checkJob.
        checkJob();
    }

    private void removeJob(HttpJob job) {
        pool.remove(job);
    }

    private synchronized void checkJob() {
        if (!isRunning && pool.size() > 0) {
            executeJob(pool.get(0));
        }

    }

    private void executeJob(final HttpJob job) {
        // Clearing leaves isRunning false, so a job added later starts as soon as the user is
        // logged in.
        if (!User.isLogin()) {
            pool.clear();
            isRunning = false;
        } else {
            isRunning = true;
            // execute the job
            job.startJob(new HttpRequest.RequestListener<JSONObject>() {
                @Override
                public void onSuccess(JSONObject root) {
                    // The job leaves the queue, and the pool goes idle, only after its handler
                    // has run, so a job the handler adds waits for checkJob to start the new head.
                    if (null != job.getHandler()) {
                        job.getHandler().onSuccess(root);
                    }
                    removeJob(job);
                    isRunning = false;
                    checkJob();
                }

                @Override
                public void onFailed() {
                    if (null != job.getHandler()) {
                        job.getHandler().onFailed();

                    }
                    // A failure also removes the job and advances the queue, so one failed job
                    // does not hold up the jobs behind it.
                    removeJob(job);
                    isRunning = false;
                    checkJob();
                }
            });
        }
    }
}
