/*
 * A fragment that only inflates fragment_usuariosvip; newInstance stores a "texto" argument, and
 * onCreateView does not read it.
 */
package com.melsavo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class UsuariosVipFragment extends Fragment {

	private boolean loadedOnce;
	private View view;

	public UsuariosVipFragment() {
		loadedOnce = false;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// loadedOnce becomes true the first time the fragment is visible and is hinted visible to
		// the user, and it stays true. isVisible is false until the view is attached, so an
		// earlier hint is ignored.
		if (isVisible() && isVisibleToUser && !loadedOnce) {
			loadedOnce = true;
		}
	}

	public static UsuariosVipFragment newInstance(String texto) {
		UsuariosVipFragment fragment = new UsuariosVipFragment();
		Bundle args = new Bundle();
		args.putString("texto", texto);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_usuariosvip, container, false);

		return view;
	}
}
