/*
 * Base for the queued configuration modules. It holds the context and the AsyncTasks a module
 * starts, so WorkingSet can cancel a module's background work when it moves past it or clears it.
 * Subclasses implement execute to begin their step.
 */
package device.apps.scan2set.work;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public abstract class WorkingBase {
    private final Context mContext;
    private final ArrayList<AsyncTask> mTasks;

    public WorkingBase(Context context) {
        this.mContext = context;
        this.mTasks = new ArrayList<>();
    }

    protected void clearTask() {
        cancel();
        mTasks.clear();
    }

    protected boolean addTask(AsyncTask task) {
        return mTasks.add(task);
    }

    protected Context getContext() {
        return mContext;
    }

    /**
     * Asks each task to cancel with interruption; returns false if any task refuses, as AsyncTask
     * does once a task has already finished or been cancelled.
     */
    protected boolean cancel() {
        boolean canceled = true;
        for (AsyncTask task : mTasks) {
            if (!task.cancel(true)) {
                canceled = false;
            }
        }
        return canceled;
    }

    public abstract boolean execute();
}
