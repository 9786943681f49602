/*
 * Two hooks that mark the start and the end of a load.
 */
package co.nordarex.listener;

public interface OnRefreshListener {

    public void onLoadStart();

    public void onLoadComplete();
}
