// Stand-in for afinal's AjaxCallBack (net.tsz.afinal.http), which no registry serves.
package net.tsz.afinal.http;

/**
 * Result callbacks of a FinalHttp request, called on the main thread. With progress(true, rate)
 * onLoading is called at most every rate milliseconds.
 */
public abstract class AjaxCallBack<T> {
    private boolean progress = true;
    private int rate = 1000;

    public boolean isProgress() {
        return progress;
    }

    public int getRate() {
        return rate;
    }

    public AjaxCallBack<T> progress(boolean progress, int rate) {
        this.progress = progress;
        this.rate = rate;
        return this;
    }

    public void onLoading(long count, long current) {
    }

    public void onSuccess(T t) {
    }

    public void onFailure(Throwable t, int errorNo, String strMsg) {
    }
}
