/*
 * Renders the same drawer rows as the RecyclerView adapter, but as an ArrayAdapter over the
 * caller's list. getView inflates the caller-given layout once per new row and caches its child
 * views in a holder stored as the view tag, which it reads back on reuse. It then shows one
 * container according to the item's kind, in the priority order header, section, separator title,
 * invisibility, plain entry. User details are read from the AppMelsavo singleton on each call.
 * Only the settings icon and the invisibility toggle get click handlers here, and no row-level
 * handler is set.
 */
package com.melsavo.app.vistas.menu;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.MainActivity;
import com.melsavo.app.R;
import com.melsavo.app.componentes.MToogle;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.List;

public class MenuDrawerAdapter extends ArrayAdapter<ElementoMenu> {

    /**
     * Must be an Activity, because getView casts it to get the inflater. The toggle also casts it
     * to MainActivity.
     */
    private final Context context;
    /**
     * The same list passed to ArrayAdapter, so its positions match the ones getView receives.
     */
    private final List<ElementoMenu> drawerItemList;
    /**
     * Layout inflated for every row. It must contain every id looked up below, or a later call on
     * a missing view fails.
     */
    private final int layoutResID;

    /**
     * Only onClickAjustes is used here, from the header's settings icon.
     */
    private final MainActivity.BtnClickListener listen;

    public MenuDrawerAdapter(Context context, int layoutResID, List<ElementoMenu> listItems,
                             MainActivity.BtnClickListener listen) {
        super(context, layoutResID, listItems);
        this.context = context;
        drawerItemList = listItems;
        this.layoutResID = layoutResID;
        this.listen = listen;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DrawerElementoHolder drawerElementoHolder;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once. Otherwise the cached holder comes from the tag, which avoids
        // repeating the lookups.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerElementoHolder = new DrawerElementoHolder();


            // Uses attachToRoot false because the list attaches the returned view itself.
            convertView = inflater.inflate(layoutResID, parent, false);
            drawerElementoHolder.titulo = (TextView) convertView.findViewById(R.id.titulo);
            drawerElementoHolder.imagen = (ImageView) convertView.findViewById(R.id.imagen);
            drawerElementoHolder.titulo_invisible =
                (TextView) convertView.findViewById(R.id.titulo_invisible);
            drawerElementoHolder.fvalida = (TextView) convertView.findViewById(R.id.fvalida);
            drawerElementoHolder.imagen_invisible =
                (ImageView) convertView.findViewById(R.id.imagen_invisible);
            drawerElementoHolder.contador = (TextView) convertView.findViewById(R.id.contador);
            drawerElementoHolder.titulo_header =
                (TextView) convertView.findViewById(R.id.titulo_header);

            drawerElementoHolder.linea1_1 = (TextView) convertView.findViewById(R.id.linea1_1);
            drawerElementoHolder.linea2 = (TextView) convertView.findViewById(R.id.linea2);
            drawerElementoHolder.linea3 = (TextView) convertView.findViewById(R.id.linea3);
            drawerElementoHolder.linea4 = (TextView) convertView.findViewById(R.id.linea4);
            drawerElementoHolder.vipestrella = (ImageView) convertView.findViewById(R.id.vipestrella);
            drawerElementoHolder.ajustes = (ImageView) convertView.findViewById(R.id.ajustes);
            drawerElementoHolder.loc = (ImageView) convertView.findViewById(R.id.loc);
            drawerElementoHolder.profile = (ImageView) convertView.findViewById(R.id.profile);
            drawerElementoHolder.invisible =  (MToogle) convertView.findViewById(R.id.toogle_invisible);
            drawerElementoHolder.headerLayout = convertView.findViewById(R.id.headerLayout);
            drawerElementoHolder.elementoLayout = convertView.findViewById(R.id.elementoLayout);
            drawerElementoHolder.cabeceraLayout = convertView.findViewById(R.id.cabaceraLayout);
            drawerElementoHolder.invisibleLayout = convertView.findViewById(R.id.invisibleLayout);

            // Stored so that a recycled convertView can skip the lookups above.
            convertView.setTag(drawerElementoHolder);
        } else {
            drawerElementoHolder = (DrawerElementoHolder) convertView.getTag();
        }
        ElementoMenu dItem = drawerItemList.get(position);

        // Read on each call, so a redraw reflects current credits, VIP flag and invisibility.
        Usuario u = AppMelsavo.getInstance().getUsuario();

        // The branch order sets priority. Each branch that runs sets all five containers, because
        // a recycled view may still show another kind. The header branch does nothing without a
        // user.
        if (dItem.isCabecera()) {
            // cabecera
            if (u != null) {
                try {
                    // Temporary carrier for alias, age, location and photo; it is not added to the
                    // list.
                    ElementoMenu cabecera = new ElementoMenu(
                        u.getAlias(), u.getAge(), u.getLocalizacion(), u.getMainPhoto());
                    drawerElementoHolder.headerLayout.setVisibility(LinearLayout.GONE);
                    drawerElementoHolder.elementoLayout.setVisibility(LinearLayout.GONE);
                    drawerElementoHolder.invisibleLayout.setVisibility(LinearLayout.GONE);
                    drawerElementoHolder.titulo_header.setVisibility(RelativeLayout.GONE);
                    drawerElementoHolder.cabeceraLayout.setVisibility(LinearLayout.VISIBLE);

                    // The alias is bold and the age follows it: alias x and age "30" become
                    // <b>x</b>30.
                    drawerElementoHolder.linea1_1.setText(
                        Html.fromHtml("<b>" + cabecera.getLinea1() + "</b>" + cabecera.getLinea1_1()));

                    drawerElementoHolder.ajustes.setOnClickListener(v -> listen.onClickAjustes());
                    drawerElementoHolder.linea2.setText(cabecera.getLinea2());
                    // An empty location string hides the location icon.
                    if (cabecera.getLinea2().equals("")) {
                        drawerElementoHolder.loc.setVisibility(View.GONE);
                    }
                    drawerElementoHolder.linea3.setText(
                        context.getResources().getString(R.string.tiene00creditos, u.getCredits())
                    );
                    // Only a VIP value of exactly 1 shows the fourth line and the star.
                    if (u.getVip() == 1) {
                        drawerElementoHolder.linea4.setVisibility(TextView.VISIBLE);
                        drawerElementoHolder.vipestrella.setVisibility(ImageView.VISIBLE);
                    } else {
                        drawerElementoHolder.linea4.setVisibility(TextView.GONE);
                        drawerElementoHolder.vipestrella.setVisibility(ImageView.GONE);
                    }
                    // Photo status -1 and -2 show distinct notices, and any other status hides the
                    // notice.
                    if (u.getPhotoStatus() == -1) {
                        drawerElementoHolder.fvalida.setVisibility(TextView.VISIBLE);
                        drawerElementoHolder.fvalida.setText(context.getString(R.string.fotopendiente));
                    } else if (u.getPhotoStatus() == -2) {
                        drawerElementoHolder.fvalida.setVisibility(TextView.VISIBLE);
                        drawerElementoHolder.fvalida.setText(context.getString(R.string.fotonovalida));
                    } else {
                        drawerElementoHolder.fvalida.setVisibility(View.GONE);
                    }
                    // The default photo resource is the placeholder until the main photo loads.
                    Glide.with(context)
                            .load(u.getMainPhoto())
                            .centerCrop()
                            .placeholder(u.getDefaultPhotoResId())
                            .into(drawerElementoHolder.profile);
                } catch (Exception e) {
                    // Exceptions while filling the header go to Crashlytics, and the rest of the
                    // header setup is skipped.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        } else if (dItem.getSeccion() != null) {
            // mostramos un header
            drawerElementoHolder.headerLayout.setVisibility(LinearLayout.VISIBLE);
            drawerElementoHolder.elementoLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.cabeceraLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.invisibleLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.titulo_header.setVisibility(RelativeLayout.GONE);
        } else if (dItem.isTituloCabecera()) {
            drawerElementoHolder.titulo_header.setVisibility(RelativeLayout.VISIBLE);
            drawerElementoHolder.elementoLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.headerLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.invisibleLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.cabeceraLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.titulo_header.setText(dItem.getTitulo_cabecera());
        } else if (dItem.isInvisible()) {
            drawerElementoHolder.titulo_header.setVisibility(RelativeLayout.GONE);
            drawerElementoHolder.elementoLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.headerLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.invisibleLayout.setVisibility(LinearLayout.VISIBLE);
            drawerElementoHolder.cabeceraLayout.setVisibility(LinearLayout.GONE);
            // Initial label, replaced below when a user exists.
            drawerElementoHolder.titulo_invisible.setText(dItem.getTitulo_cabecera());
            // The icon drawable is resolved from the item's resource id through the row view's
            // resources.
            drawerElementoHolder.imagen_invisible.setImageDrawable(
                convertView.getResources().getDrawable(dItem.getImagen()));

            if (u != null) {
                // An invisible user gets the flag off and the minvisible label in 0xFFF8DA1B.
                // Otherwise the flag is on and the item's name and colour are used.
                if (u.isInvisible()) {
                    drawerElementoHolder.invisible.desactivarFlag();
                    drawerElementoHolder.titulo_invisible.setText(
                            context.getResources().getString(R.string.minvisible));
                    drawerElementoHolder.titulo_invisible.setTextColor(0xFFF8DA1B);
                } else {
                    drawerElementoHolder.invisible.activarFlag();
                    drawerElementoHolder.titulo_invisible.setText(dItem.getNombre());
                    drawerElementoHolder.titulo_invisible.setTextColor(dItem.getColor());
                }
            } else {
                // Without a user, an error is logged and the label stays as the separator title
                // text.
                Log.e("**************************************************** Usuario nulo!!!!!");
            }

            // Toggle taps call MainActivity.control_visibilidad directly.
            drawerElementoHolder.invisible.setOnClickListener(v ->
                ((MainActivity) context).control_visibilidad());


        } else {
            // resto de elementos del menu

            drawerElementoHolder.headerLayout.setVisibility(View.GONE);
            drawerElementoHolder.cabeceraLayout.setVisibility(LinearLayout.GONE);
            drawerElementoHolder.invisibleLayout.setVisibility(View.GONE);
            drawerElementoHolder.elementoLayout.setVisibility(LinearLayout.VISIBLE);
            drawerElementoHolder.titulo_header.setVisibility(RelativeLayout.GONE);

            drawerElementoHolder.titulo.setTextColor(dItem.getColor());

            // An exception from the badge, icon or title is swallowed, and the remaining steps of
            // this block are skipped.
            try {
                // A badge appears only for counts above zero: 5 shows "5" and 0 hides it. The
                // background drawable depends on whether the title colour equals 0xFFF8DA1B.
                if (dItem.getContador() > 0) {
                    drawerElementoHolder.contador.setText("" + dItem.getContador());
                    drawerElementoHolder.contador.setVisibility(View.VISIBLE);
                    if (dItem.getColor() == 0xFFF8DA1B) {
                        drawerElementoHolder.contador.setBackgroundResource(R.drawable.rounded_amarillo_menu);
                    } else {
                        drawerElementoHolder.contador.setBackgroundResource(R.drawable.rounded_naranja_menu);
                    }
                } else {
                    drawerElementoHolder.contador.setVisibility(View.GONE);
                }
                drawerElementoHolder.imagen.setImageResource(dItem.getImagen());
                drawerElementoHolder.titulo.setText(dItem.getNombre());
            } catch (Exception error) {}
        }

        // The returned view is either freshly inflated or the recycled one, now rebound.
        return convertView;
    }

    /**
     * Cached child views of one row, kept as the view tag.
     */
    private static class DrawerElementoHolder {

        TextView titulo;
        ImageView imagen;
        TextView titulo_invisible;
        ImageView imagen_invisible;
        MToogle invisible;
        TextView contador;
        TextView titulo_header;
        TextView fvalida;

        TextView linea1_1;
        TextView linea2;
        TextView linea3;
        TextView linea4;
        ImageView profile;
        ImageView vipestrella;
        ImageView ajustes;

        View headerLayout;
        View elementoLayout;
        View cabeceraLayout;

        View invisibleLayout;

        ImageView loc;
    }
}
