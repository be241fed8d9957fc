/*
 * UI hooks that CoreHandler calls: onViewUpdate for message 0 and onViewClose for message 2, which
 * also follows a service disconnect.
 */
package com.teltario.maxxaudio.audiowizard;

public interface ViewListener {
    void onViewUpdate();

    void onViewClose();
}
