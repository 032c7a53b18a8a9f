/*
 * Renders Persona profiles from row_resumen, where an entry whose id is "-1" becomes an inline ad
 * slot instead of a profile card. For a profile it loads the photo with Glide into a front and a
 * background image, fills name, presentation and age, picks a green, orange or grey status icon,
 * and writes the city with as much province and country detail as differs from the signed-in user.
 * Four action icons open NuevoMensajeActivity, NuevoMobiActivity, ConversacionActivity and
 * AddListasActivity with the person's id and this adapter's tipo, or the no-connection screen when
 * AppMelsavo reports no connection.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.melsavo.app.AddListasActivity;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.comunicaciones.NuevoMensajeActivity;
import com.melsavo.app.vistas.comunicaciones.NuevoMobiActivity;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;

public class ListadoResumenAdapter extends ArrayAdapter<Persona> {
	/**
	 * Used only to show the informative message when the user taps the chat action on their own
	 * profile.
	 */
	private final ToastServiceModel toastServiceModel;
	private final Activity context;
	/**
	 * Forwarded unchanged as the "tipo" extra of every intent these rows start.
	 */
	private final int tipo;
	private ArrayList<Persona> elementos;
	
	/**
	 * Cached lookups for one row_resumen row, kept in the row's tag; the four action icons are not
	 * cached and are found again on every bind.
	 */
	private class ViewHolder {
        TextView titulo,desc,edad, ciudad;
        ImageView imagen, estado, imagen_back, loc;
        LinearLayout lacciones;
        RelativeLayout contenido;
        MbfrsAd adView;
	}
	
	
	
	public ListadoResumenAdapter(Activity context, ArrayList<Persona> elementos, int tipo, ToastServiceModel toastServiceModel) {
		super(context, R.layout.row_resumen,elementos);
		this.context = context;
		this.elementos = elementos;
		this.tipo = tipo;
		this.toastServiceModel = toastServiceModel;
	}
	
	/**
	 * Compares by id only, so a different object with the same id counts as present; an empty list
	 * gives false.
	 */
	public boolean exist(Persona nuevo){
		for (int i=0;i<elementos.size();i++){
			if(elementos.get(i).getId().equals(nuevo.getId())){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		
		// With an empty list nothing is bound and the incoming view is returned as it came.
		if(elementos.size()>0){
			Persona persona = elementos.get(position);
			if (view != null && view.getTag() instanceof ViewHolder){
				holder = (ViewHolder) view.getTag();
			}
			else{
				LayoutInflater inflater = LayoutInflater.from(context);
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.row_resumen, null);
				
				holder.adView = view.findViewById(R.id.mbfrs_ad);
				holder.contenido = (RelativeLayout) view.findViewById(R.id.relative_contenido);
				holder.ciudad = (TextView) view.findViewById(R.id.tv_ciudad);
				holder.titulo = (TextView) view.findViewById(R.id.tv_titulo);
				holder.desc = (TextView) view.findViewById(R.id.tv_desc);
				holder.imagen = (ImageView) view.findViewById(R.id.image);
				holder.estado = (ImageView) view.findViewById(R.id.estado);
				holder.loc = (ImageView) view.findViewById(R.id.iv_ciudad);
				holder.edad = (TextView) view.findViewById(R.id.tv_edad);
				holder.imagen_back = (ImageView) view.findViewById(R.id.image_back);
				
				holder.lacciones = (LinearLayout) view.findViewById(R.id.lacciones);
				view.setTag(holder);
				
			}
			// A null entry is returned without binding, so a recycled row keeps whatever it last
			// showed.
			if(persona==null)return view;
			// An id of "-1" marks an ad slot in the list
			if(persona.getId().equals("-1")){
				// For an ad slot the profile content is hidden and only the ad view is shown, and
				// setInlineAdVisible runs on each bind of that row.
				Log.e("Publicidad. "+position);
				holder.adView.setVisibility(View.GONE);
				holder.contenido.setVisibility(View.GONE);
				holder.adView.setVisibility(View.VISIBLE);
				holder.adView.setInlineAdVisible();
			}else{
				// Both visibilities are reset because a recycled row may have been an ad slot
				// before.
				holder.adView.setVisibility(View.GONE);
				holder.contenido.setVisibility(View.VISIBLE);
				
				// The same photo is center-cropped into both the front image and the background
				// image.
				Glide
                .with(context)
                .load(elementos.get(position).getImagen())
                .centerCrop()
                .into(holder.imagen);
				

				Glide
                .with(context)
                .load(elementos.get(position).getImagen())
                .centerCrop()
                .into(holder.imagen_back);
				
		        holder.titulo.setText(elementos.get(position).getNombre());
		        holder.desc.setText(elementos.get(position).getPresentacion());
		        holder.edad.setText(elementos.get(position).getEdad());
		        if(elementos.get(position).isIsconectado()){
		        	holder.estado.setImageResource(R.drawable.estado_verde);
		        }else{
			        // An offline user is classed by how long ago they went offline: offlineWhen is
			        // turned into a time by Utiles.processDate and subtracted from the current
			        // time in milliseconds; a gap above Keys.TIEMPO_OFF shows grey, otherwise
			        // orange. With a ten-minute threshold, a user gone for five minutes shows
			        // orange and one gone for an hour shows grey.
			        long timeUser = Utiles.processDate(elementos.get(position).getOfflineWhen());
			        long difference = System.currentTimeMillis() - timeUser;
			        if(difference > Keys.TIEMPO_OFF){
			        	holder.estado.setImageResource(R.drawable.estado_gris);
			        }else{
		        		holder.estado.setImageResource(R.drawable.estado_naranja);
		        	}
		        }
		        
		        // A null city hides the location icon and clears the city text from any earlier
		        // bind of a reused row.
		        if(persona.getCiudad()==null){holder.loc.setVisibility(View.GONE);holder.ciudad.setText("");}
		        else{

					// The city gets more detail the further the person is from the signed-in user:
					// same country and province gives the city alone, same country only adds the
					// province, and another country adds province and country. Any exception here
					// is ignored and leaves the city text from the previous bind.
					try{
						if(AppMelsavo.getInstance().getUsuario().getCountry_id() == persona.getId_country()){
							if(AppMelsavo.getInstance().getUsuario().getProvince_id() == persona.getId_provincia()){
								holder.ciudad.setText(persona.getCiudad());
							}else{
								holder.ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia());
							}
						}else{
							holder.ciudad.setText(persona.getCiudad() + ", " + persona.getProvincia() +", " +persona.getCountry());
						}
					}catch (Exception e){}

		        	// The location icon is shown for every non-null city, even when the formatting
		        	// above threw.
		        	holder.loc.setVisibility(View.VISIBLE);
				}
		        
		        // VIP profiles get a yellow rounded border around the photo; all others get the
		        // normal border, which also clears a recycled row.
		        if(elementos.get(position).isVip()){
		        	holder.imagen.setBackgroundResource(R.drawable.borde_redondeado_amarillo);
		        }else{
		        	holder.imagen.setBackgroundResource(R.drawable.borde_normal);
		        }
		        
		        // The action bar is shown only when getCompatible() is 0; any other value hides
		        // all four actions.
		        if(elementos.get(position).getCompatible()!=0){
		        	holder.lacciones.setVisibility(View.GONE);
		        }else{
		        	holder.lacciones.setVisibility(View.VISIBLE);
		        }
				
				// Each icon stores the row position as its tag and gets a new listener on every
				// bind, so a click reads the person this recycled row currently shows.
				ImageView iv = (ImageView) view.findViewById(R.id.op2);
				iv.setTag(position);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Exceptions while building or starting the intent are swallowed, so a
						// failed tap has no visible effect.
						try{
							Persona persona = elementos.get((int)v.getTag());
							Intent intent = new Intent(context, NuevoMensajeActivity.class);
			    			intent.putExtra("id_persona", persona.getId());
			    			intent.putExtra("tipo", tipo);
			    			// The connection check runs at tap time; when there is no connection
			    			// the intent is built but not started, and the no-connection screen
			    			// opens instead.
			    			if (AppMelsavo.getInstance().getSinConexion()){
			    				AppMelsavo.getInstance().launchSinConn(context);
			    			}
			    			else{
			    				context.startActivity(intent);
			    			}
						}catch(Exception e){}
					}
				});
				
				iv = (ImageView) view.findViewById(R.id.op3);
				iv.setTag(position);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							Persona persona = elementos.get((int)v.getTag());
							Intent intent = new Intent(context, NuevoMobiActivity.class);
							intent.putExtra("id_persona", persona.getId());
			    			intent.putExtra("tipo", tipo);
			    			
			    			if (AppMelsavo.getInstance().getSinConexion()){
			    				AppMelsavo.getInstance().launchSinConn(context);
			    			}
			    			else{
			    				context.startActivity(intent);
			    			}
						}catch(Exception e){}
					}
				});
				
				iv = (ImageView) view.findViewById(R.id.op4);
				iv.setTag(position);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							Persona persona = elementos.get((int)v.getTag());
							// Tapping chat on the signed-in user's own profile shows the nochatyo
							// message instead of opening a conversation; any exception in this
							// handler shows the error_obtener_user toast.
							if(persona.getId().equals(AppMelsavo.getInstance().getSesion().getUserId())){
								Utiles.showInformativeMessage(context.getString(R.string.nochatyo), toastServiceModel);
							}else{
								Intent intent = new Intent(context, ConversacionActivity .class);
				    			intent.putExtra("id_persona", persona.getId());
				    			intent.putExtra("tipo", tipo);
				    			
				    			if (AppMelsavo.getInstance().getSinConexion()){
				    				AppMelsavo.getInstance().launchSinConn(context);
				    			}
				    			else{
				    				context.startActivity(intent);
				    			}
							}
						}catch(Exception e){
							FlagSecureHelper.makeSecureToast(context.getApplicationContext(), context.getString(R.string.error_obtener_user), Toast.LENGTH_LONG).show();
						}
					}
				});
				
				iv = (ImageView) view.findViewById(R.id.op5);
				iv.setTag(position);
				iv.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens AddListasActivity for the tapped person, or the no-connection
						// screen when there is no connection.
						Log.e("click op5 "+v.getTag());
						Persona persona = elementos.get((int)v.getTag());
						Intent intent = new Intent(context, AddListasActivity.class);
						intent.putExtra("id_persona", persona.getId());
			    		intent.putExtra("tipo", tipo);
			    		
			    		if (AppMelsavo.getInstance().getSinConexion()){
			    			AppMelsavo.getInstance().launchSinConn(context);
			    		}else{
			    			context.startActivity(intent);
			    		}
					}
				});
			}
		    
		}
		
		// Returns the bound row, or for an empty list the view that was passed in.
		return view;
	}
}
