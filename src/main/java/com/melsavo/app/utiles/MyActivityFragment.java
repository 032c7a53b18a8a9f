package com.melsavo.app.utiles;

import androidx.fragment.app.FragmentActivity;

/**
 * Base of the app's screens that host support fragments (tabs, pagers). The screens use only
 * what FragmentActivity gives.
 */
public class MyActivityFragment extends FragmentActivity {
}
