/*
 * Queues HttpJobs and runs them one at a time in arrival order, through a shared instance created
 * on first use. addJob appends a job and calls checkJob, which starts the job at the head of the
 * queue only when none is running. Each job's completion callback passes the result to that job's
 * own handler, removes the job, clears isRunning and calls checkJob again to start the next one.
 * When the user is not logged in as a job would start, the whole queue is dropped instead.
 */
package com.nortaria.android.controller.jsonhttp;

import com.nortaria.android.SharyApplication;
import com.nortaria.android.controller.member.User;

import java.util.ArrayList;

import org.json.JSONObject;

public class SerializedHttpPool {
    private ArrayList<HttpJob> pool      = new ArrayList<HttpJob>();

    public static SerializedHttpPool  httpPool = null;
    private boolean                   isRunning   = false;

    private SerializedHttpPool() {
    }

    public static SerializedHttpPool getInstance() {
        if (httpPool == null) {
            httpPool = new SerializedHttpPool();
        }
        return httpPool;
    }

    public void addJob(HttpJob job) {
        pool.add(job);
        checkJob();
    }

    private void removeJob(HttpJob job) {
        pool.remove(job);
    }

    private synchronized void checkJob() {
        if (isRunning == false && pool.size() > 0) {
            executeJob(pool.get(0));
        }
    }

    private void executeJob(final HttpJob job) {

        // Login is checked each time a job is about to start, so after logout the queue is emptied
        // when the next job would begin, and no callback runs for the jobs dropped.
        if (false == User.isLogin(SharyApplication.getContext())) {
            pool.clear();
            isRunning = false;
        } else {
            isRunning = true;
            job.startJob(new JsonHttpHandler() {

                @Override
                public void onSuccess(JSONObject root) {
                    // The caller is notified before removal, while the pool still counts as
                    // running, so a job the caller adds waits for checkJob to start the next one.
                    if (job.getHandler() != null)
                        job.getHandler().onSuccess(root);
                    removeJob(job);
                    isRunning = false;
                    checkJob();
                }

                @Override
                public void onFailure(String response) {
                    if (job.getHandler() != null)
                        job.getHandler().onFailure(response);
                    removeJob(job);
                    isRunning = false;
                    checkJob();
                }
            });
        }
    }
}
