package net.tsz.afinal.http;

/**
 * Stand-in for afinal's AjaxCallBack (the afinal Android library is served by no registry): FinalHttp
 * calls it on the main thread with the response body, or with the failure.
 */
public abstract class AjaxCallBack<T> {

    /**
     * afinal's AjaxCallBack also has onStart and onLoading, which this stub leaves out.
     */
    public void onSuccess(T t) {
    }

    /** errorNo is the HTTP status, or 0 when no response came. */
    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
