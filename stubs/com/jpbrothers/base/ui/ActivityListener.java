// Stand-in for the maker's base library (not available): callbacks a screen offers to its dialogs and loaders.
package com.jpbrothers.base.ui;

public interface ActivityListener {

    /** A chooser or dialog opened by the activity was cancelled. */
    void CancelListener();

    /** A loading step started by the activity finished. */
    void LoadingListener();
}
