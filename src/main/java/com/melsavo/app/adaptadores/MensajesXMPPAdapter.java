/*
 * Feeds a chat RecyclerView from one list of Conversation rows, where tipo 1 is a day separator,
 * tipo 2 an XMPP message and tipo 3 a prompt row with a button for earlier messages. Rows arrive
 * through add (one live message, appended after a separator when the day changes), addx (a batch
 * that gets its own separators and is then prepended or appended) and addy (prebuilt rows put on
 * top). onBindViewHolder hides every container and shows only the one for the row's tipo,
 * rendering message bodies as HTML with emoticon image spans. Nothing is bound while persona is
 * null, so updateStatus must supply one before rows appear.
 */
package com.melsavo.app.adaptadores;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.ConversacionActivity;
import com.melsavo.app.R;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.modelos.Conversation;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.Message;

public class MensajesXMPPAdapter extends RecyclerView.Adapter<MensajesXMPPAdapter.ItemViewHolder> {

	/**
	 * Maps each emoticon, compiled as a literal pattern, to its drawable; it is static so the
	 * static getSmiledText and addSmiles can read it, and it is shared by every adapter instance.
	 */
	private static final Map<Pattern, Integer> emoticons = new HashMap<Pattern, Integer>();
	private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

	private final Activity context;
	/**
	 * Holds the caller's list reference, so outside changes to that list show here; addx may swap
	 * in a new list, which getItems then returns.
	 */
	private ArrayList<Conversation> elementos;
	private Persona persona;
	/**
	 * Becomes true on the first successful addAskVipUser check and blocks every later call from
	 * adding the prompt.
	 */
	private boolean showHazteVip = false;
	/**
	 * Count shown in the prompt text; 0 or -1 selects the wording without a number.
	 */
	private int numMensajes = 0;
	/**
	 * Stays null when the app instance or its user is missing, in which case Glide only shows the
	 * placeholder for own messages.
	 */
	private String miimagen;
	private ConversacionActivity.BtnClickListener listen;

	public MensajesXMPPAdapter(Activity context, ArrayList<Conversation> conversationList, Persona persona, ConversacionActivity.BtnClickListener listener) {
		this.context = context;
		this.elementos = conversationList;
		this.persona = persona;
		if(AppMelsavo.getInstance() != null && AppMelsavo.getInstance().getUsuario() != null) {
			this.miimagen = AppMelsavo.getInstance().getUsuario().getMainPhoto();
		}
		this.listen = listener;

		// Smileys for conversations
		addPattern(emoticons, Keys.EMO1, R.drawable.e1_mini);
		addPattern(emoticons, Keys.EMO2, R.drawable.e2_mini);
		addPattern(emoticons, Keys.EMO3, R.drawable.e3_mini);
		addPattern(emoticons, Keys.EMO4, R.drawable.e4_mini);
		addPattern(emoticons, Keys.EMO5, R.drawable.e5_mini);
		addPattern(emoticons, Keys.EMO6, R.drawable.e6_mini);
		addPattern(emoticons, Keys.EMO7, R.drawable.e7_mini);
		addPattern(emoticons, Keys.EMO8, R.drawable.e8_mini);
		addPattern(emoticons, Keys.EMO9, R.drawable.e9_mini);
		addPattern(emoticons, Keys.EMO10, R.drawable.e10_mini);
		addPattern(emoticons, Keys.EMO11, R.drawable.e11_mini);
		addPattern(emoticons, Keys.EMO12, R.drawable.e12_mini);
		addPattern(emoticons, Keys.EMO13, R.drawable.e13_mini);
		addPattern(emoticons, Keys.EMO14, R.drawable.e14_mini);
	}

	/**
	 * One holder carries the views for every row kind: the left bubble for the other person, the
	 * right bubble (the _y fields) for own messages, the day separator and the prompt button.
	 */
	public static class ItemViewHolder extends RecyclerView.ViewHolder {

		ImageView imagen;
		ImageView estado;
		TextView mensaje;
		ImageView imagen_y;
		ImageView estado_y;
		TextView mensaje_y;
		RelativeLayout contenedor;
		RelativeLayout contenedor_y;
		LinearLayout contenedor_mensaje;
		LinearLayout contenedor_mensaje_y;
		LinearLayout contenedor_load_previous;
		LinearLayout contenedor_fecha;
		TextView text_fecha;
		Button text_load_previous;
		TextView text_num_mensajes;
		TextView mensaje_y_fecha;
		TextView mensaje_x_fecha;

		ItemViewHolder(View itemView, Context context) {
			super(itemView);
			this.imagen = (ImageView) itemView.findViewById(R.id.image_conversation_left);
			this.estado = (ImageView) itemView.findViewById(R.id.estado);
			this.mensaje = (TextView) itemView.findViewById(R.id.mensaje);
			this.imagen_y = (ImageView) itemView.findViewById(R.id.image_conversation_right);
			this.estado_y = (ImageView) itemView.findViewById(R.id.estado_y);
			this.mensaje_y = (TextView) itemView.findViewById(R.id.mensaje_y);
			this.contenedor = (RelativeLayout) itemView.findViewById(R.id.container);
			this.contenedor_y = (RelativeLayout) itemView.findViewById(R.id.container_y);
			this.contenedor_mensaje = (LinearLayout) itemView.findViewById(R.id.contenedor_mensaje);
			this.contenedor_mensaje_y = (LinearLayout) itemView.findViewById(R.id.contenedor_mensaje_y);
			this.contenedor_load_previous = (LinearLayout) itemView.findViewById(R.id.load_previous);
			this.contenedor_fecha = (LinearLayout) itemView.findViewById(R.id.container_fecha);
			this.text_fecha = (TextView) itemView.findViewById(R.id.text_fecha);
			this.text_load_previous = (Button) itemView.findViewById(R.id.text_load_previous);
			this.text_num_mensajes = (TextView) itemView.findViewById(R.id.num_mensajes);
			this.mensaje_y_fecha = (TextView) itemView.findViewById(R.id.mensaje_y_fecha);
			this.mensaje_x_fecha = (TextView) itemView.findViewById(R.id.mensaje_x_fecha);
		}

}
	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mensajes_xmpp, parent, false);
		return new ItemViewHolder(v, context);
	}

	public ArrayList<Conversation> getItems(){
		return elementos;
	}

	/**
	 * Removes only the first separator found and stops; it sends no change notification.
	 */
	public void cleanDate(){
		if(elementos.size() > 0) {
			for (int i = 0; i < elementos.size(); i++) {
				if (elementos.get(i).getTipo() == 1) {
					elementos.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Skips the separators and the prompt at the top and returns the earliest message row, or null
	 * when there is none.
	 */
	public Message getFirstMessage(){
		if(elementos.size() > 0){
			for(int i = 0; i < elementos.size(); i++){
				if(elementos.get(i).getTipo() == 2){
					return elementos.get(i).getMessage();
				}
			}
		}
		return null;
	}

	/**
	 * Looks only at the final row, so it returns null when that row is a separator even if
	 * messages exist above it.
	 */
	public Message getLastMessage(){
		if(elementos.size() > 0){
			if(elementos.get(elementos.size() - 1).getTipo() == 2){
				return elementos.get(elementos.size() - 1).getMessage();
			}
		}
		return null;
	}

	/**
	 * Example: msjs 20 with 25 rows adds the prompt at index 0; the size counts separators too,
	 * and -1 passes whenever the list has at least one row.
	 */
	public void addAskVipUser(int msjs){
		// Solo se añade el boton si hay más de X mensajes, y no
		// se ha añadido el boton
		if(msjs == -1 || msjs > 0) {
			if (elementos.size() > msjs && !showHazteVip) {
				// Set before the duplicate check, so the flag is raised even when a prompt row
				// already exists.
				showHazteVip = true;
				Conversation conversation = new Conversation();
				if(!checkIfVipButtonAdded()){
					conversation.setTipo(3);
					conversation.setTexto(context.getString(R.string.hazteusuariovip));
					elementos.add(0, conversation);
					notifyDataSetChanged();
				}
				numMensajes = msjs;
			}
		}
	}

	/**
	 * Linear scan for any prompt row.
	 */
	private boolean checkIfVipButtonAdded(){
		boolean b = false;
		for(int i = 0; i < elementos.size(); i++){
			if(elementos.get(i).getTipo() == 3){
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Redraws everything so avatars and the other person's status dot pick up the new data.
	 */
	public void updateStatus(Persona pers){
		persona = pers;
		notifyDataSetChanged();
	}

	private static void addPattern(Map<Pattern, Integer> map, String smile, int resource) {
		// Quoting makes the emoticon match literally, so regex symbols in it are not treated as
		// operators.
		map.put(Pattern.compile(Pattern.quote(smile)), resource);
	}

	public static Spannable getSmiledText(Context context, CharSequence text) {
		Spannable spannable = spannableFactory.newSpannable(text);
		addSmiles(context, spannable);
		return spannable;
	}

	/**
	 * For each emoticon match, image spans lying wholly inside the match are removed and replaced;
	 * if a span reaches outside the match, the match is skipped. Where emoticon strings overlap,
	 * the result depends on the map's iteration order. Returns whether any span was set.
	 */
	public static boolean addSmiles(Context context, Spannable spannable) {
		boolean hasChanges = false;
		for (Map.Entry<Pattern, Integer> entry : emoticons.entrySet()) {
			Matcher matcher = entry.getKey().matcher(spannable);
			while (matcher.find()) {
				boolean set = true;
				for (ImageSpan span : spannable.getSpans(matcher.start(),
						matcher.end(), ImageSpan.class))
					if (spannable.getSpanStart(span) >= matcher.start()
							&& spannable.getSpanEnd(span) <= matcher.end())
						spannable.removeSpan(span);
					else {
						set = false;
						break;
					}
				if (set) {
					hasChanges = true;
					spannable.setSpan(new ImageSpan(context, entry.getValue()),
							matcher.start(), matcher.end(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
		return hasChanges;
	}

	@Override
	public void onBindViewHolder(ItemViewHolder holder, int position) {
		if(persona != null) {
			// Containers are hidden first because a recycled holder may still show another row
			// kind.
			Conversation conversation = elementos.get(position);
			holder.contenedor.setVisibility(View.GONE);
			holder.contenedor_y.setVisibility(View.GONE);
			holder.contenedor_load_previous.setVisibility(View.GONE);
			holder.contenedor_fecha.setVisibility(View.GONE);
			switch (conversation.getTipo()) {
				case 2:
					final Message message = conversation.getMessage();
					if (message.isMe()) {
						holder.contenedor_y.setVisibility(View.VISIBLE);
						Glide.with(context).load(miimagen).centerCrop().placeholder(R.drawable.loading_profile).into(holder.imagen_y);
						final String texto = message.getBody();
						// The body is parsed as HTML so markup renders, and then emoticons become
						// images.
						CharSequence text = Html.fromHtml(texto);
						Spannable span = new SpannableString(text);
						span = getSmiledText(context, span);
						holder.mensaje_y.setText(span);
						holder.mensaje_y.setVisibility(View.VISIBLE);
						// Own messages always get the green dot.
						holder.estado_y.setImageResource(R.drawable.estado_verde);
						// A sentAt of "0" clears the time; if parsing fails, the time text is left
						// unchanged.
						if (!message.getSentAt().equals("0")) {
							try {
								long millis = Long.parseLong(message.getSentAt());
								holder.mensaje_y_fecha.setText(Utiles.getDateFormattedExtended("HH:mm", millis));
							} catch (Exception e) {
							}
						} else {
							holder.mensaje_y_fecha.setText("");
						}
					} else {
						holder.contenedor.setVisibility(View.VISIBLE);
						try{
						// The person id is mixed into Glide's cache key, and load errors are
						// swallowed so binding goes on.
						Glide.with(context)
								.load(persona.getImagen())
								.centerCrop()
								.signature(new ObjectKey(persona.getId()))
								.placeholder(R.drawable.loading_profile)
								.into(holder.imagen);
						}catch (Exception e){
						}
						final String texto = message.getBody();
						// With a null body the bubble is shown, but text, status dot and time are
						// not updated.
						if (texto != null) {
							CharSequence text2 = Html.fromHtml(texto);
							Spannable span2 = new SpannableString(text2);
							holder.mensaje.setVisibility(View.VISIBLE);
							span2 = getSmiledText(context, span2);
							holder.mensaje.setText(span2);
							if (persona.isIsconectado()) {
								holder.estado.setImageResource(R.drawable.estado_verde);
							} else {
								try {
									// Elapsed time since the person went offline picks the dot: if
									// the gap is, say, 600000 ms and that does not exceed
									// TIEMPO_OFF, the dot is orange, otherwise grey.
									long date = Utiles.processDate(persona.getOfflineWhen());
									long actual = System.currentTimeMillis();
									long dif = actual - date;
									if (dif > Keys.TIEMPO_OFF) {
										holder.estado.setImageResource(R.drawable.estado_gris);
									} else {
										holder.estado.setImageResource(R.drawable.estado_naranja);
									}
								} catch (Exception e) {
									// An unreadable offline date is reported and falls back to
									// grey.
									FirebaseCrashlytics.getInstance().recordException(e);
									holder.estado.setImageResource(R.drawable.estado_gris);
								}
							}
							if (!message.getSentAt().equals("0")) {
								try {
									long millis = Long.parseLong(message.getSentAt());
									holder.mensaje_x_fecha.setText(Utiles.getDateFormattedExtended("HH:mm", millis));
								} catch (Exception e) {
								}
							} else {
								holder.mensaje_x_fecha.setText("");
							}
						}
					}
					break;
				case 1:
					holder.contenedor_fecha.setVisibility(View.VISIBLE);
					holder.text_fecha.setText(conversation.getFecha());
					break;
				case 3:
					// The prompt button asks the listener to load earlier messages; numMensajes
					// above zero is formatted into the text.
					holder.contenedor_load_previous.setVisibility(View.VISIBLE);
					holder.text_load_previous.setText(conversation.getTexto());
					if(numMensajes > 0){
						holder.text_num_mensajes.setText(context.getString(R.string.vip_texto_chat,numMensajes));
					}else{
						holder.text_num_mensajes.setText(context.getString(R.string.vip_texto_chat2));
					}
					holder.text_load_previous.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listen.onClickLoadPrevious();
						}
					});
					break;
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they change whenever rows are inserted above.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position is its own view type, so holders are pooled per position rather than
		// shared between rows; onCreateViewHolder ignores the type.
		return position;
	}

	@Override
	public int getItemCount() {
		// Logs the size on every call.
		Log.e("size:"+elementos.size());
		return elementos.size();
	}

	/**
	 * An unreadable sentAt falls back to the current time. Example: last message at 23:50 on one
	 * day and a new one at 00:10 the next gives a separator followed by the message.
	 */
	public void add(Conversation conversation){
		Message message = conversation.getMessage();
		long millis = 0;
		try {
			millis = Long.parseLong(message.getSentAt());
		} catch (Exception e) {
			millis = System.currentTimeMillis();
			Log.e("error");
		}
		if(elementos.size() > 0){
			// If the last date can't be read, a date separator is added
			boolean dateDifferent = true;
			Message lastMessage = getLastMessage();
			if(lastMessage!= null) {
				// A message whose sentAt equals the last message's is treated as a repeat and
				// dropped.
				if(areMessagesSame(lastMessage,conversation.getMessage()))
					return;
				try {
					dateDifferent = !Utiles.isSameDay(Long.parseLong(lastMessage.getSentAt()), millis);
				} catch (Exception e) {

				}
			}
			if(lastMessage != null) {
				if (dateDifferent) {
					Conversation dateConversation = new Conversation();
					dateConversation.setTipo(1);
					dateConversation.setFecha(Utiles.getDateFormattedForChat(millis, context));
					elementos.add(dateConversation);
				}
			}else{
				Conversation dateConversation = new Conversation();
				dateConversation.setTipo(1);
				dateConversation.setFecha(Utiles.getDateFormattedForChat(millis, context));
				elementos.add(dateConversation);
			}
			elementos.add(conversation);
			notifyDataSetChanged();
		}else{
			Conversation dateConversation = new Conversation();
			dateConversation.setTipo(1);
			dateConversation.setFecha(Utiles.getDateFormattedForChat(millis, context));
			// The list is already empty here, so the new conversation starts with its date row.
			elementos.clear();
			elementos.add(dateConversation);
			elementos.add(conversation);
			notifyDataSetChanged();
		}
	}

	/**
	 * Compares only the sentAt strings, so two messages with the same timestamp count as the same.
	 */
	private boolean areMessagesSame(Message message1, Message message2){
		if(message1.getSentAt().equals(message2.getSentAt())){
			return true;
		}else return false;
	}

	/**
	 * Prepends rows exactly as given, with no separators or duplicate checks.
	 */
	public void addy(ArrayList<Conversation> previousConversations) {
		elementos.addAll(0, previousConversations);
		notifyItemRangeInserted(0, previousConversations.size());
	}

	/**
	 * Expects messages in ascending time order with numeric sentAt, since parseLong throws
	 * otherwise. Example: 10:00 and 11:00 on one day and 09:00 the next give [sep, m1, m2, sep,
	 * m3].
	 */
	public void addx(ArrayList<Conversation> messages, boolean previous) {
		ArrayList<Conversation> conversations = new ArrayList<>();
		long lastMillis = 0;
		for(int i = 0; i<messages.size(); i++){
			long millis = Long.parseLong(messages.get(i).getMessage().getSentAt());
			if (lastMillis == 0) {
				Conversation dateConversation = new Conversation();
				dateConversation.setTipo(1);
				dateConversation.setFecha(Utiles.getDateFormattedForChat(millis, context));
				conversations.add(dateConversation);
			} else {
				if (!Utiles.isSameDay(lastMillis, millis)) {
					Conversation dateConversation = new Conversation();
					dateConversation.setTipo(1);
					dateConversation.setFecha(Utiles.getDateFormattedForChat(millis, context));
					conversations.add(dateConversation);
				}
			}
			conversations.add(messages.get(i));
			lastMillis = millis;
		}
		if (conversations.size() > 0) {
			if(elementos.size() > 0) {
				// The batch always ends with a message row, because each message is added after
				// its separator.
				Message messageLast = conversations.get(conversations.size() - 1).getMessage();
				Message firstMessage = getFirstMessage();
				if (messageLast != null && firstMessage != null) {
					long millis = Long.parseLong(messageLast.getSentAt());
					long first = Long.parseLong(firstMessage.getSentAt());
					// When older messages go on top and the batch's last message falls on the same
					// day as the current first message, that day's separator at index 0 is removed.
					// This keeps one separator per day; a VIP button at index 0 stays.
					boolean same = Utiles.isSameDay(first, millis);
					if (same && previous && elementos.get(0).getTipo() == 1) {
						elementos.remove(0);
						notifyItemRemoved(0);
					}
				}
				if (previous) {
					elementos.addAll(0, conversations);
					// Older rows go on top.
					notifyItemRangeInserted(0, conversations.size());
				} else {
					elementos.addAll(conversations);
					// Example: 10 existing rows plus 4 new gives an insertion at index 10 with a
					// count of 4.
					notifyItemRangeInserted(elementos.size() - conversations.size(), conversations.size());
				}
			}else{
				// Swaps in a new list, so the list given to the constructor is no longer the one
				// held.
				elementos = new ArrayList<>();
				elementos.addAll(conversations);
				// Only batches of 11 rows or fewer are notified here.
				if(elementos.size() <= 11)
					notifyItemRangeInserted(0, conversations.size());
			}
		}
	}

	/**
	 * Counts message rows only, leaving out separators and the prompt.
	 */
	public int getNumMensajes(){
		int num = 0;
		for(int i = 0; i < elementos.size(); i++){
			if(elementos.get(i).getTipo() == 2){
				num++;
			}
		}
		return num;
	}
}
