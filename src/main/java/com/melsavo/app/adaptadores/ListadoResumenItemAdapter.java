/*
 * Binds a list of Persona entries to a RecyclerView, one row each with photo, name, age,
 * presentation, presence dot and location, or an inline ad when the entry's id is "-1". All rows
 * come from one mutable list. addPersons, replaceOldPersonsWith and clear edit that list and then
 * notify the RecyclerView. refreshContent swaps in the PersonaManager copy of one user, but only
 * when that user's connected state has changed. Four action icons open the message, mobi,
 * conversation or add-to-list screens, with a premium gate when tipo is 11, and a tap on the row
 * body is passed to the fragment's BtnClickListener. getItem and the list setters write the list
 * size and the requested index to Crashlytics custom keys, so crash reports carry them.
 */
package com.melsavo.app.adaptadores;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.AddListasActivity;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.ListasFragment;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.AdapterUtils;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.comunicaciones.NuevoMensajeActivity;
import com.melsavo.app.vistas.comunicaciones.NuevoMobiActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.List;

/**
 * Each row uses the same layout, row_resumen. The ad case and the person case are told apart at
 * bind time by the item id rather than by view type, so one holder must be able to show either.
 */
public class ListadoResumenItemAdapter extends RecyclerView.Adapter<ListadoResumenItemAdapter.ItemViewHolder>
{

    private final Context context;
    /**
     * The backing list for every position. It is edited in place by the refresh, add, replace and
     * clear methods, and each of them notifies the adapter afterwards.
     */
    private List<Persona> elementos;
    private final ListasFragment.BtnClickListener listen;
    /**
     * Passed as the "tipo" extra to every screen the row launches. The value 11 also turns on the
     * premium gate in the action listeners.
     */
    private final int tipo;
    private final ToastServiceModel toastServiceModel;


    /**
     * Keeps a reference to the caller's list instead of copying it, so later changes made through
     * this adapter also change the caller's ArrayList.
     */
    public ListadoResumenItemAdapter(Context context,ArrayList<Persona> elementos, int tipo,  ListasFragment.BtnClickListener listen, ToastServiceModel toastServiceModel)
    {

        this.context=context;
        this.listen=listen;
        this.tipo=tipo;
        this.elementos = elementos;
        this.toastServiceModel = toastServiceModel;

    }

    /**
     * Starts with an empty list that is filled later through addPersons or replaceOldPersonsWith.
     * Here the int argument becomes tipo.
     */
    public ListadoResumenItemAdapter(Context context, int data, final ListasFragment.BtnClickListener listen, ToastServiceModel toastServiceModel)
    {
        this.context =context;
        this.listen = listen;
        this.tipo = data;
        this.elementos = new ArrayList<>();
        this.toastServiceModel = toastServiceModel;
    }

    /**
     * Does nothing when idUser is not in the current list. Otherwise it fetches the fresh Persona
     * from PersonaManager and redraws just that row, so the presence dot updates without rebinding
     * the whole list.
     */
    public void refreshContent(String idUser){
        Persona cacheUser = AdapterUtils.INSTANCE.findById(idUser, this.elementos);

        if (cacheUser != null) {
            Persona userUpdate = PersonaManager.getInstance().getFromAllByElement(cacheUser.getId());

            //analizan cambios
            boolean refresh = true;

            // Only a change in the connected flag counts as a change. Any other field that differs
            // between the cached and fresh objects is not applied, because the entry is not
            // replaced.
            if (userUpdate.isIsconectado()==cacheUser.isIsconectado()) {
                refresh=false;
            }

            if (refresh) {
                int index = AdapterUtils.INSTANCE.getPosition(cacheUser.getId(), this.elementos);

                // getPosition may return a negative value or an index that no longer fits the
                // list. The bounds check stops set() from throwing in those cases.
                if ((index >= 0) && (index < this.elementos.size()))
                {
                    this.elementos.set(index, userUpdate);
                    this.notifyItemChanged(index);
                }
            }

        }
    }

    @Override
    public int getItemCount() {
        return elementos.size();
    }



    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType){


        // Passing parent with attachToRoot false lets the row use the parent's layout params,
        // while the RecyclerView itself decides when to attach the row.
        View itemView = LayoutInflater.from(context) .inflate(R.layout.row_resumen, parent, false);


        return new ItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {


        // The holder's current adapter position is used instead of the position argument. The same
        // value is captured by the click listeners below and stored in the icon tags.
        final int position_final = holder.getAdapterPosition();

        // Skips binding when the holder has no valid adapter or layout position, for example
        // NO_POSITION (-1) during a pending layout, or when the index is beyond the end of the
        // list.
        if (position_final >= 0 && position_final<= elementos.size()-1 && holder.getLayoutPosition()>=0)
        {

            Persona item = getItem(position_final);

            // Un id "-1" marca una fila de publicidad
            if (item.getId()!=null && item.getId().equals("-1")) {

                Log.e("Publicidad. "+position_final);

                // Adaptacion publicidad
                holder.adView.setVisibility(View.GONE);

                holder.contenido.setVisibility(View.GONE);

                holder.adView.setVisibility(View.VISIBLE);
                // Ad rows hide the person content entirely and only show the inline ad view.
                holder.adView.setInlineAdVisible();

            } else {
                // Fin publicidad

                holder.adView.setVisibility(View.GONE);

                holder.contenido.setVisibility(View.VISIBLE);
                // The same image is loaded into both the front and the background image views.
                Glide.with(context).load(getItem(position_final).getImagen()).centerInside().into(holder.imagen);
                Glide.with(context).load(getItem(position_final).getImagen()).centerInside().into(holder.imagen_back);

                String nombrecompleto=getItem(position_final).getNombre();

                // The name "#vip#" is a placeholder. Instead of showing it, the row shows the HTML
                // string resource R.string.mostrar.
                if (nombrecompleto.equals("#vip#")){
                    holder.titulo.setText(Html.fromHtml(context.getResources().getString(R.string.mostrar)));

                }
                else{
                    holder.titulo.setText(nombrecompleto);
                }


                holder.desc.setText(getItem(position_final).getPresentacion());
                holder.edad.setText(getItem(position_final).getEdad());



                // Connected users get the green dot. For offline users the colour depends on how
                // long ago they went offline.
                if (getItem(position_final).isIsconectado())
                {
                    holder.estado.setImageResource(R.drawable.estado_verde);
                }
                else
                {
                    long tiempodatauser = Utiles.processDate(getItem(position_final).getOfflineWhen());

                    // If the user has been offline for longer than Keys.TIEMPO_OFF the dot is
                    // grey, otherwise orange. For example, if TIEMPO_OFF were 600000 ms, someone
                    // offline for 5 minutes would show orange and someone offline for 15 minutes
                    // would show grey.
                    if ((System.currentTimeMillis()-tiempodatauser)>Keys.TIEMPO_OFF)


                        holder.estado.setImageResource(R.drawable.estado_gris);
                    else
                        holder.estado.setImageResource(R.drawable.estado_naranja);

                }



                // A null city hides the location icon. The city text view itself is not changed in
                // that branch.
                if (item.getCiudad()==null)
                {
                    holder.loc.setVisibility(View.GONE);

                }
                else

                {
                    try
                    {
                        // The location detail depends on how close the person is to the logged-in
                        // user. If the country and province both match, only the city is shown. If
                        // only the country matches, the row shows "city, province". If the country
                        // differs, it shows "city, province, country".
                        if (AppMelsavo.getInstance().getUsuario().getCountry_id()==item.getId_country())
                        {
                            if (AppMelsavo.getInstance().getUsuario().getProvince_id()==item.getId_provincia())
                            {
                                holder.ciudad.setText(item.getCiudad());

                            }
                            else
                            {
                                holder.ciudad.setText(item.getCiudad()+", "+item.getProvincia());

                            }
                        }
                        else
                        {
                            holder.ciudad.setText(item.getCiudad()+", "+item.getProvincia()+", "+item.getCountry());

                        }
                    }
                    catch (Exception e)
                    {
                    }

                    holder.loc.setVisibility(View.VISIBLE);
                }

                // VIP users get a yellow rounded border on their photo, and everyone else gets the
                // normal border.
                if (getItem(position_final).isVip())
                {
                    holder.imagen.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
                }
                else
                {
                    holder.imagen.setBackgroundResource(R.drawable.borde_normal);
                }

                // The actions row is shown only when getCompatible() returns 0, and it is hidden
                // for any other value.
                if (getItem(position_final).getCompatible()==0)
                {
                    holder.lacciones.setVisibility(View.VISIBLE);

                }
                else
                {
                    holder.lacciones.setVisibility(View.GONE);

                }

                // The tag holds the bound position. At click time the listener reads the item back
                // through the tag, not through a position captured elsewhere.
                holder.op2.setTag(position_final);


                holder.op2.setOnClickListener(view -> {
                    try
                    {
                        // Premium gate: when tipo is 11 and the logged-in user's vip value is not
                        // 1, the rows at positions 3 and above open the premium dialog instead of
                        // acting. For example, a non-VIP user tapping row 3 sees the dialog, while
                        // rows 0 to 2 still work.
                        if (tipo==11 && (AppMelsavo.getInstance().getUsuario().getVip()!=1) && position_final>=3)
                        {
                            Utiles.showDialogPrevScreenPremium(context,context.getString(R.string.pop_vip_recome_title),context.getString(R.string.pop_vip_recome_msg),11,null,null,0);

                        }
                        else
                        {

                            // A holder that is no longer bound to an adapter position ignores the
                            // click, so a stale tag cannot open a screen for a removed row.
                            if (holder.getAdapterPosition()!=RecyclerView.NO_POSITION)
                            {

                                Persona personajuan = getItem((Integer) view.getTag());

                                Intent intent = new Intent(context, NuevoMensajeActivity.class);
                                intent.putExtra("id_persona", personajuan.getId());
                                intent.putExtra("tipo",tipo);

                                // With no connection, the app's offline screen is launched instead
                                // of the target activity.
                                if(AppMelsavo.getInstance().getSinConexion())
                                {
                                    AppMelsavo.getInstance().launchSinConn(context);
                                }
                                else
                                {
                                    context.startActivity(intent);
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {

                    }
                });

                holder.op3.setTag(position_final);

                holder.op3.setOnClickListener(view -> {

                    try
                    {
                        if (tipo==11 && (AppMelsavo.getInstance().getUsuario().getVip()!=1) && position_final>=3)
                        {
                            Utiles.showDialogPrevScreenPremium(context,context.getString(R.string.pop_vip_recome_title),context.getString(R.string.pop_vip_recome_msg),11,null,null,0);

                        }
                        else
                        {
                            if (holder.getAdapterPosition()!=RecyclerView.NO_POSITION)
                            {
                                Persona personajuan = getItem((Integer) view.getTag());


                                Intent intent = new Intent(context, NuevoMobiActivity.class);

                                intent.putExtra("id_persona", personajuan.getId());
                                intent.putExtra("tipo",tipo);

                                if(AppMelsavo.getInstance().getSinConexion())
                                {
                                    AppMelsavo.getInstance().launchSinConn(context);
                                }
                                else
                                {
                                    context.startActivity(intent);
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {

                    }
                });


                holder.op4.setTag(position_final);

                holder.op4.setOnClickListener(view -> {


                    try
                    {
                        if (tipo==11 && (AppMelsavo.getInstance().getUsuario().getVip()!=1) && position_final>=3)
                        {
                            Utiles.showDialogPrevScreenPremium(context,context.getString(R.string.pop_vip_recome_title),context.getString(R.string.pop_vip_recome_msg),11,null,null,0);

                        }
                        else
                        {
                            if (holder.getAdapterPosition()!=RecyclerView.NO_POSITION)
                            {

                                Persona personajuan = getItem((Integer) view.getTag());

                                // Opening a conversation with the logged-in user's own id is
                                // refused, and an informative message is shown instead.
                                if (personajuan.getId().equals(AppMelsavo.getInstance().getSesion().getUserId()))
                                {

                                    Utiles.showInformativeMessage(context.getString(R.string.nochatyo), toastServiceModel);
                                }
                                else
                                {
                                    Intent intent = new Intent(context, ConversacionActivity.class);
                                    intent.putExtra("id_persona", personajuan.getId());
                                    intent.putExtra("tipo",tipo);

                                    if(AppMelsavo.getInstance().getSinConexion())
                                    {
                                        AppMelsavo.getInstance().launchSinConn(context);
                                    }
                                    else
                                    {
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        }

                    }
                    catch (Exception e)
                    {
                        // Any failure while opening the conversation, such as a missing session or
                        // user, is reported to the user through a secure toast.
                        FlagSecureHelper.makeSecureToast(context.getApplicationContext(),context.getString(R.string.error_obtener_user),	Toast.LENGTH_LONG).show();
                    }
                });



                holder.op5.setTag(position_final);

                holder.op5.setOnClickListener(view -> {
                    Log.e("click op5 " + view.getTag());


                    // Same premium gate and position rule as the other actions. Unlike those
                    // actions, this listener has no try/catch around it.
                    if (tipo==11 && (AppMelsavo.getInstance().getUsuario().getVip()!=1) && position_final>=3)
                    {
                        Utiles.showDialogPrevScreenPremium(context,context.getString(R.string.pop_vip_recome_title),context.getString(R.string.pop_vip_recome_msg),11,null,null,0);

                    }
                    else
                    {

                        if (holder.getAdapterPosition()!=RecyclerView.NO_POSITION)
                        {

                            Persona p = getItem((Integer) view.getTag());


                            Intent intent = new Intent(context, AddListasActivity.class);
                            intent.putExtra("id_persona", p.getId());
                            intent.putExtra("tipo",tipo);
                            if (AppMelsavo.getInstance().getSinConexion())
                            {
                                AppMelsavo.getInstance().launchSinConn(context);
                            }
                            else
                            {
                                context.startActivity(intent);
                            }

                        }
                    }
                });

            }


            // The row tap is set in both branches, so ad rows also forward their position to the
            // fragment's listener.
            holder.contenido.setOnClickListener(view -> {
                listen.onSimpleClick(position_final);
            });

        }

    }




    /**
     * Looks up every view of row_resumen once per holder, so binding reads the fields directly
     * instead of searching the view tree each time.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titulo,desc,ciudad, edad;
        ImageView imagen,op1,op2,op3,op4,op5,estado,loc,imagen_back;
        MbfrsAd adView;
        RelativeLayout contenido;
        LinearLayout lacciones;

        ItemViewHolder(View v) {
            super(v);
            adView= v.findViewById(R.id.mbfrs_ad);
            contenido= v.findViewById(R.id.relative_contenido);
            op1=(ImageView)v.findViewById(R.id.op1);
            op2=(ImageView)v.findViewById(R.id.op2);
            op3=(ImageView)v.findViewById(R.id.op3);
            op4=(ImageView)v.findViewById(R.id.op4);
            op5=(ImageView)v.findViewById(R.id.op5);
            ciudad=(TextView)v.findViewById(R.id.tv_ciudad);
            titulo=(TextView)v.findViewById(R.id.tv_titulo);
            desc=(TextView)v.findViewById(R.id.tv_desc);
            imagen=(ImageView)v.findViewById(R.id.image);
            estado=(ImageView)v.findViewById(R.id.estado);
            loc=(ImageView)v.findViewById(R.id.iv_ciudad);
            edad=(TextView)v.findViewById(R.id.tv_edad);
            imagen_back=(ImageView)v.findViewById(R.id.image_back);
            lacciones=v.findViewById(R.id.lacciones);

        }
    }


    /**
     * Writes the list size and the requested index to Crashlytics before the bounds check. It
     * returns null for an index at or past the end of the list.
     */
    public Persona getItem(int pos)
    {
        setEventNowAndWhatElementUse(pos);
        if (pos>=elementos.size()) {
            return null;
        } else {
            return elementos.get(pos);
        }
    }

    /**
     * Appends the new users and redraws the whole list. It also records the new size in
     * Crashlytics.
     */
    public void addPersons(List<Persona> users)
    {
        elementos.addAll(users);

        setEventSize();

        this.notifyDataSetChanged();
    }

    /**
     * Empties the list and refills it from users, keeping the same list object that was handed to
     * the constructor.
     */
    public void replaceOldPersonsWith(List<Persona> users)
    {
        elementos.clear();
        elementos.addAll(users);
        setEventSize();
        this.notifyDataSetChanged();
    }

    /**
     * The size is read before clearing, because notifyItemRangeRemoved needs the count of rows
     * that were removed and the list reports 0 once it is cleared.
     */
    public void clear()
    {
        int size = elementos.size();
        elementos.clear();

        this.notifyItemRangeRemoved(0,size);
    }

    /**
     * Replaces the "size list" Crashlytics key with the current size, so later crash reports show
     * how long the list was.
     */
    private void setEventSize() {

        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                .putInt("size list", elementos.size())
                .build();

        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);
    }

    /**
     * Records both the current list size and the index being read, so a crash report from an
     * out-of-range access shows the two numbers together.
     */
    private void setEventNowAndWhatElementUse(int elementUser) {
        CustomKeysAndValues customKeysAndValues = new CustomKeysAndValues.Builder()
                .putInt("size list now", elementos.size())
                .putInt("element used", elementUser)
                .build();
        FirebaseCrashlytics.getInstance().setCustomKeys(customKeysAndValues);

    }

}
