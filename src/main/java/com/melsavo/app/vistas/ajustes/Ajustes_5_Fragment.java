/*
 * Offers two buttons that open the account-suspension and account-deletion screens. When
 * AppMelsavo reports no connection, its no-connection screen is launched instead. Both screens are
 * started with request code 1000; the shown account activities set result code 1000 on success,
 * and onActivityResult only forwards it to the superclass.
 */
package com.melsavo.app.vistas.ajustes;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.melsavo.app.R;
import com.melsavo.app.componentes.Title;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.vistas.inicio.AppMelsavo;

public class Ajustes_5_Fragment extends Fragment implements View.OnClickListener{

    View view;

    private Usuario usuario;
    private Title title;
    private Context contexto;

    private Button suspender, eliminar;

    public Ajustes_5_Fragment() {
    }

    /**
     * The page number is kept in the arguments under "page" and is not read in the shown code.
     */
    public static Ajustes_5_Fragment newInstance(int page) {
        Bundle args = new Bundle();
        args.putInt("page", page);
        Ajustes_5_Fragment fragment = new Ajustes_5_Fragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_ajustes_5, container, false);
        contexto = container.getContext();

        usuario = AppMelsavo.getInstance().getUsuario();

        suspender = (Button)view.findViewById(R.id.borrar_perfil);
        eliminar = (Button)view.findViewById(R.id.eliminar_perfil);

        suspender.setOnClickListener(this);
        eliminar.setOnClickListener(this);

        return view;
    }

    public void onClick(View view) {
        // The clicked view is compared by reference with the stored buttons; any other view is
        // ignored.
        if(view==suspender) {
            Intent i = new Intent(getActivity(), SuspenderCuentaActivity.class);
            // The connection check happens at click time, so the target activity is never started
            // while AppMelsavo reports no connection.
            if(AppMelsavo.getInstance().getSinConexion())
                AppMelsavo.getInstance().launchSinConn(getActivity());
            else
                startActivityForResult(i, 1000);
        } else if(view==eliminar) {
            Intent i = new Intent(getActivity(), EliminarCuentaActivity.class);
            if(AppMelsavo.getInstance().getSinConexion())
                AppMelsavo.getInstance().launchSinConn(getActivity());
            else
                startActivityForResult(i, 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code 1000 that the account screens set on success is not acted on here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
