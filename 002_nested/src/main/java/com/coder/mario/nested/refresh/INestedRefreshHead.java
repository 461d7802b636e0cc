/*
 * Contract for a header that supplies its view and scroll limits and receives state and offset
 * updates.
 */
package com.coder.mario.nested.refresh;

import android.view.View;

public interface INestedRefreshHead {
    View getView();

    int getScrollRange();

    int getTriggerCritical();

    void onStateChanged(int newState);

    void onOffsetChanged(int offset);
}
