/*
 * Fragment that only inflates fragment_login_slide_2, leaving the container unattached so the
 * fragment system adds the view itself.
 */
package com.melsavo.app.vistas.inicio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melsavo.app.R;

public class LoginSlide_2 extends Fragment {
	

	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return (ViewGroup) inflater.inflate(R.layout.fragment_login_slide_2, container, false);

    }
}
