/*
 * Fragment whose view is only the fragment_login_slide_1 layout, inflated with attachToRoot false
 * so the fragment system adds it to the container.
 */
package com.melsavo.app.vistas.inicio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melsavo.app.R;

public class LoginSlide_1 extends Fragment {
	
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_login_slide_1, container, false);

    }
}
