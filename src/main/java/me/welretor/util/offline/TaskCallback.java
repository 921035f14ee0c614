/*
 * LeadTask passes its Lead as cacheObj and, on success, the server's lead list as result.
 */
package me.welretor.util.offline;

/**
 * Outcome of a background upload. cacheObj is the locally cached object the task was built from.
 */
public interface TaskCallback {

    void onSuccess(Object result, Object cacheObj);

    void onTaskFailed(Exception ex, Object cacheObj);
}
