package com.melsavo.app;

import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's fragments: MainActivity can stop their background tasks.
 */
public class MelsavoFragment extends Fragment implements MainMFInterface {

    /**
     * Empty by default, so fragments without background tasks need not override it.
     */
    @Override
    public void stopTasks() {
    }
}
