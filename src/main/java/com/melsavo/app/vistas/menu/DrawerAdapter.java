/*
 * Renders the navigation drawer as a RecyclerView list in which each ElementoMenu becomes one of
 * five row kinds: the signed-in user's profile header, a section header, a separator title, the
 * invisibility toggle, or a plain menu entry. Every row inflates the same layout, and bindViews
 * shows one of its containers and hides the rest, choosing the kind in that priority order.
 * Profile data, credits and the invisibility state are read from the AppMelsavo singleton at bind
 * time. updateCounters copies badge counts from the same singleton into fixed list slots and then
 * asks for a full rebind. Clicks go back through the BtnClickListener, either as settings taps or
 * as item positions.
 */
package com.melsavo.app.vistas.menu;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.MainActivity;
import com.melsavo.app.R;
import com.melsavo.app.componentes.MToogle;
import com.melsavo.app.modelos.Info;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerViewHolder> {

    /**
     * Backing list supplied by the caller. Its positions are the ones reported to onItemClick, and
     * updateCounters changes entries at fixed indices, so the order of entries matters.
     */
    private final List<ElementoMenu> drawerItemList;
    /**
     * Used for resources and Glide. The invisibility toggle casts it to MainActivity, so it must
     * be that activity for the toggle click to work.
     */
    private final Context context;

    /**
     * Receives settings taps from the profile header and item clicks by adapter position.
     */
    private final MainActivity.BtnClickListener onClickListener;

    public DrawerAdapter(Context context, List<ElementoMenu> drawerItemList,
                         MainActivity.BtnClickListener listener) {
        this.drawerItemList = drawerItemList;
        this.context = context;
        this.onClickListener = listener;
    }

    @NonNull
    @Override
    public DrawerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView adds the row itself. Every row
        // kind uses this one layout and differs only in which container is visible.
        View rowView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.menu_drawer_elemento, parent, false);
        return new DrawerViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull DrawerViewHolder holder, int position) {
        holder.bind(drawerItemList.get(position));
    }

    @Override
    public int getItemCount() {
        return drawerItemList.size();
    }

    /**
     * Copies counts from the shared Info into fixed slots 10, 11, 12, 13, 14 and 16, so the list
     * must hold at least 17 entries in that order. A shorter list throws from get, which sits
     * outside every try. Each getter is wrapped separately: if Info is null, every call throws and
     * all six counters fall back to 0, and one failing getter does not stop the others.
     */
    public void updateCounters() {
        Info info = AppMelsavo.getInstance().getInfo();

        ElementoMenu em = drawerItemList.get(10);
        try {
            em.setContador(info.getMy_list_friends_online());
        } catch (Exception e) {
            em.setContador(0);
        }

        em = drawerItemList.get(11);
        try {
            em.setContador(info.getMy_list_messages());
        } catch (Exception e) {
            em.setContador(0);
        }

        em = drawerItemList.get(12);
        try {
            em.setContador(info.getMy_list_mobis());
        } catch (Exception e) {
            em.setContador(0);
        }

        em = drawerItemList.get(13);
        try {
            em.setContador(info.getMy_list_chats());
        } catch (Exception e) {
            em.setContador(0);
        }

        em = drawerItemList.get(14);
        try {
            em.setContador(info.getMy_list_visits());
        } catch (Exception e) {
            em.setContador(0);
        }

        em = drawerItemList.get(16);
        try {
            em.setContador(info.getMy_list_likes());
        } catch (Exception e) {
            em.setContador(0);
        }

        // Rebinds every row so that the plain-entry branch of bindViews redraws each badge from
        // the updated counts.
        notifyDataSetChanged();
    }

    /**
     * Non-static so that the click lambdas can reach the adapter's context and listener.
     */
    class DrawerViewHolder extends RecyclerView.ViewHolder {

        private final View menuItemView;
        /**
         * Refilled from the row view on each bind by initViews. It only caches view references and
         * holds no item state.
         */
        private DrawerElementsHolder drawerHolder;

        public DrawerViewHolder(@NonNull View menuItemView) {
            super(menuItemView);
            this.menuItemView = menuItemView;
            drawerHolder = new DrawerElementsHolder();
        }

        private void bind(ElementoMenu menuItem) {
            // Views are looked up again on every bind, before bindViews reads them through
            // drawerHolder.
            initViews(menuItemView);
            bindViews(menuItem);
        }

        private void initViews(View row) {
            drawerHolder.tvTitle = (TextView) row.findViewById(R.id.titulo);
            drawerHolder.ivItemImage = (ImageView) row.findViewById(R.id.imagen);
            drawerHolder.tvTitleInvisible = (TextView) row.findViewById(R.id.titulo_invisible);
            drawerHolder.tvIsValid = (TextView) row.findViewById(R.id.fvalida);
            drawerHolder.ivImageInvisible = (ImageView) row.findViewById(R.id.imagen_invisible);
            drawerHolder.tvCounter = (TextView) row.findViewById(R.id.contador);
            drawerHolder.tvTitleHeader = (TextView) row.findViewById(R.id.titulo_header);
            drawerHolder.tvLineFirst = (TextView) row.findViewById(R.id.linea1_1);
            drawerHolder.tvLineSecond = (TextView) row.findViewById(R.id.linea2);
            drawerHolder.tvLineaThird = (TextView) row.findViewById(R.id.linea3);
            drawerHolder.tvLineaFourth = (TextView) row.findViewById(R.id.linea4);
            drawerHolder.ivVipStar = (ImageView) row.findViewById(R.id.vipestrella);
            drawerHolder.ivSettings = (ImageView) row.findViewById(R.id.ajustes);
            drawerHolder.ivLocation = (ImageView) row.findViewById(R.id.loc);
            drawerHolder.ivProfile = (ImageView) row.findViewById(R.id.profile);
            drawerHolder.toggleInvisible = (MToogle) row.findViewById(R.id.toogle_invisible);
            drawerHolder.headerLayout = row.findViewById(R.id.headerLayout);
            drawerHolder.itemLayout = row.findViewById(R.id.elementoLayout);
            drawerHolder.headerLayoutView = row.findViewById(R.id.cabaceraLayout);
            drawerHolder.invisibleLayout = row.findViewById(R.id.invisibleLayout);
            drawerHolder.root = (ViewGroup) row.findViewById(R.id.root);
        }

        private void bindViews(ElementoMenu menuItem) {
            // The current user is read fresh on each bind, so a rebind picks up changed credits,
            // VIP flag or invisibility.
            Usuario u = AppMelsavo.getInstance().getUsuario();

            // The kind is chosen in priority order: header flag, then a non-null section, then
            // separator title, then invisibility, else a plain entry. Each branch that runs sets
            // all five containers, so a recycled row shows only the new kind. When no user is
            // available, the header branch changes nothing.
            if (menuItem.isCabecera()) {
                // cabecera
                if (u != null) {
                    try {
                        // A temporary ElementoMenu carries alias, age, location and photo into its
                        // linea fields. It is never added to the list.
                        ElementoMenu cabecera = new ElementoMenu(
                                u.getAlias(), u.getAge(), u.getLocalizacion(), u.getMainPhoto());
                        drawerHolder.headerLayout.setVisibility(View.GONE);
                        drawerHolder.itemLayout.setVisibility(View.GONE);
                        drawerHolder.invisibleLayout.setVisibility(View.GONE);
                        drawerHolder.tvTitleHeader.setVisibility(View.GONE);
                        drawerHolder.headerLayoutView.setVisibility(View.VISIBLE);

                        // The alias is wrapped in bold tags and the age follows unbolded; for
                        // example, alias x and age "30" produce <b>x</b>30 before Html.fromHtml
                        // styles it.
                        drawerHolder.tvLineFirst.setText(Html.fromHtml("<b>"
                        + cabecera.getLinea1() + "</b>" + cabecera.getLinea1_1()));

                        drawerHolder.ivSettings.setOnClickListener(v -> onClickListener.onClickAjustes());
                        drawerHolder.tvLineSecond.setText(cabecera.getLinea2());

                        // An empty location string hides the location icon.
                        if (cabecera.getLinea2().equals("")) {
                            drawerHolder.ivLocation.setVisibility(View.GONE);
                        }
                        // Credits are passed as the format argument of the tiene00creditos string
                        // resource.
                        drawerHolder.tvLineaThird.setText(context.getResources().getString(
                                R.string.tiene00creditos,u.getCredits()));

                        // Only a VIP value of exactly 1 shows the fourth line and the star; any
                        // other value hides both.
                        if (u.getVip() == 1) {
                            drawerHolder.tvLineaFourth.setVisibility(View.VISIBLE);
                            drawerHolder.ivVipStar.setVisibility(View.VISIBLE);
                        } else {
                            drawerHolder.tvLineaFourth.setVisibility(View.GONE);
                            drawerHolder.ivVipStar.setVisibility(View.GONE);
                        }
                        // Photo status -1 and -2 each show their own notice from string resources,
                        // and any other status hides the notice.
                        if (u.getPhotoStatus() == -1) {
                            drawerHolder.tvIsValid.setVisibility(View.VISIBLE);
                            drawerHolder.tvIsValid.setText(context.getString(R.string.fotopendiente));
                        } else if (u.getPhotoStatus() == -2) {
                            drawerHolder.tvIsValid.setVisibility(View.VISIBLE);
                            drawerHolder.tvIsValid.setText(context.getString(R.string.fotonovalida));
                        } else {
                            drawerHolder.tvIsValid.setVisibility(View.GONE);
                        }
                        // Glide shows the user's default photo resource until the main photo
                        // loads, then centre-crops it into the profile image.
                        Glide.with(context)
                                .load(u.getMainPhoto())
                                .centerCrop()
                                .placeholder(u.getDefaultPhotoResId())
                                .into(drawerHolder.ivProfile);
                    } catch (Exception error) {
                        // Any exception while filling the header is reported to Crashlytics, and
                        // the remaining header steps are skipped instead of failing the bind.
                        FirebaseCrashlytics.getInstance().recordException(error);
                    }
                }

            } else if (menuItem.getSeccion() != null) { // ES UN HEADER

                // mostramos un header
                drawerHolder.headerLayout.setVisibility(View.VISIBLE);
                drawerHolder.itemLayout.setVisibility(View.GONE);
                drawerHolder.headerLayoutView.setVisibility(View.GONE);
                drawerHolder.invisibleLayout.setVisibility(View.GONE);
                drawerHolder.tvTitleHeader.setVisibility(View.GONE);
            } else if (menuItem.isTituloCabecera()) { // titulo de una cabecera separadora

                drawerHolder.tvTitleHeader.setVisibility(View.VISIBLE);
                drawerHolder.itemLayout.setVisibility(View.GONE);
                drawerHolder.headerLayout.setVisibility(View.GONE);
                drawerHolder.invisibleLayout.setVisibility(View.GONE);
                drawerHolder.headerLayoutView.setVisibility(View.GONE);
                drawerHolder.tvTitleHeader.setText(menuItem.getTitulo_cabecera());
            } else if (menuItem.isInvisible()) { //invisibilidad
                drawerHolder.tvTitleHeader.setVisibility(View.GONE);
                drawerHolder.itemLayout.setVisibility(View.GONE);
                drawerHolder.headerLayout.setVisibility(View.GONE);
                drawerHolder.invisibleLayout.setVisibility(View.VISIBLE);
                drawerHolder.headerLayoutView.setVisibility(View.GONE);

                // The separator title text is set first. When a user exists, the block below
                // replaces it with a state-dependent label.
                drawerHolder.tvTitleInvisible.setText(menuItem.getTitulo_cabecera());
                drawerHolder.ivImageInvisible.setImageDrawable(
                        context.getResources().getDrawable(menuItem.getImagen()));

                if (u != null) {
                    // An invisible user gets the toggle flag turned off and the minvisible string
                    // in colour 0xFFF8DA1B. A visible user gets the flag turned on and the item's
                    // own name and colour.
                    if (u.isInvisible()) {
                        drawerHolder.toggleInvisible.desactivarFlag();
                        drawerHolder.tvTitleInvisible.setText(context.getResources()
                                .getString(R.string.minvisible));
                        drawerHolder.tvTitleInvisible.setTextColor(0xFFF8DA1B);
                    } else {
                        drawerHolder.toggleInvisible.activarFlag();
                        drawerHolder.tvTitleInvisible.setText(menuItem.getNombre());
                        drawerHolder.tvTitleInvisible.setTextColor(menuItem.getColor());
                    }
                }

                // Toggle taps go straight to MainActivity.control_visibilidad and bypass the
                // BtnClickListener.
                drawerHolder.toggleInvisible.setOnClickListener(v ->
                    ((MainActivity) context).control_visibilidad());


            } else { // ES UN ELEMENTO

                drawerHolder.headerLayout.setVisibility(View.GONE);
                drawerHolder.headerLayoutView.setVisibility(View.GONE);
                drawerHolder.invisibleLayout.setVisibility(View.GONE);
                drawerHolder.itemLayout.setVisibility(View.VISIBLE);
                drawerHolder.tvTitleHeader.setVisibility(View.GONE);

                drawerHolder.tvTitle.setTextColor(menuItem.getColor());

                // Any exception while setting the badge, icon or title is swallowed, and the
                // remaining steps of this block are skipped.
                try {
                    // A badge appears only for a count above zero: 3 shows "3", while 0 or a
                    // negative count hides it. A title colour equal to 0xFFF8DA1B picks the
                    // amarillo background, and any other colour picks the naranja one.
                    if (menuItem.getContador() > 0) {
                        drawerHolder.tvCounter.setText("" + menuItem.getContador());
                        drawerHolder.tvCounter.setVisibility(View.VISIBLE);
                        if (menuItem.getColor() == 0xFFF8DA1B) {
                            drawerHolder.tvCounter.setBackgroundResource(R.drawable.rounded_amarillo_menu);
                        } else {
                            drawerHolder.tvCounter.setBackgroundResource(R.drawable.rounded_naranja_menu);
                        }
                    } else {
                        drawerHolder.tvCounter.setVisibility(View.GONE);
                    }

                    drawerHolder.ivItemImage.setImageResource(menuItem.getImagen());
                    drawerHolder.tvTitle.setText(menuItem.getNombre());

                } catch (Exception error) { }

                // Only plain entries get a click handler on the whole row.
                drawerHolder.root.setOnClickListener(v -> onItemClicked());
            }
            // Set for every row kind, but the profile container is visible only in the header
            // branch, so taps reach it only on the header row, which reports its position like an
            // item.
            drawerHolder.headerLayoutView.setOnClickListener(v -> onItemClicked());
        }

        private void onItemClicked() {
            // NO_POSITION means the row is no longer backed by adapter data, for example during
            // removal, so the click is dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            onClickListener.onItemClick(position);
        }
    }

    /**
     * Holds the view references of one row. initViews fills it on every bind.
     */
    private static class DrawerElementsHolder {

        TextView tvTitle;
        ImageView ivItemImage;

        TextView tvTitleInvisible;
        ImageView ivImageInvisible;
        MToogle toggleInvisible;

        TextView tvCounter;
        TextView tvTitleHeader;
        TextView tvIsValid;

        TextView tvLineFirst;
        TextView tvLineSecond;
        TextView tvLineaThird;
        TextView tvLineaFourth;
        ImageView ivProfile;
        ImageView ivVipStar;
        ImageView ivSettings;
        ImageView ivLocation;

        View headerLayout;
        View itemLayout;
        View headerLayoutView;
        View invisibleLayout;
        ViewGroup root;
    }
}
