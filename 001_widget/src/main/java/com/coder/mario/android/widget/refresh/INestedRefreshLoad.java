/*
 * Contract for the header that NestedRefreshLayout sizes, positions and feeds with state and
 * offset callbacks.
 */
package com.coder.mario.android.widget.refresh;

import android.view.View;

public interface INestedRefreshLoad {

    void onStateChanged(int state);
    void onOffsetChanged(int offsetY);
    int getTriggerCritical();

    /**
     * 数据加载的活跃范围
     * @return 活跃范围
     */
    int getScrollRange();
    View getView();
}
