package com.melsavo.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.ChatsAdapter;
import com.melsavo.app.basemodelos.Persona;
import com.melsavo.app.componentes.MChatComparator;
import com.melsavo.app.componentes.MbfrsAd;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.MensajesXMPPManager;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.gestores.PersonaChatsManager;
import com.melsavo.app.gestores.PersonaManager;
import com.melsavo.app.gestores.PersonasBlockedManager;
import com.melsavo.app.modelos.MensajeChat;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.utiles.Keys;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatsFragment extends MelsavoFragment implements MDelegate, AbsListView.OnScrollListener {

	private View view;

	private ListView listado;
	private ChatsAdapter adapter;
	private ArrayList<MensajeChat> items = new ArrayList<>();
	private int pagina = 1;
	private int retriesCount = 0;
	private int contador = 0;
	private ImageView chatBckImg;

	private HashMap<String, MensajeChat> chatsTodos = new HashMap<String, MensajeChat>(); // chats del server
	private HashMap<String, MensajeChat> chatsPending = new HashMap<String, MensajeChat>(); // chats pendientes del server
	private HashMap<String, MensajeChat> chatsLocale = new HashMap<String, MensajeChat>(); // chats de ejabber
	private HashMap<String, Persona> personas = new HashMap<String, Persona>(); // personas
	private HashMap<String, Persona> blockeds = new HashMap<String, Persona>(); // bloqueado
	private int idSelected;
	private int preTotalItems;
	private Context context;
	private LinearLayout publicidad;
	private TextView nochats;
	private String idPersona = "";
	private MbfrsAd mbfrsAd;
	private MensajeChat chatSelected;

	/*
	 * Metodo que crea una nueva instancia de la clase ChatsFragment utilizando la instancia del ChatsFragment
	 *
	 * @return nuevo ChatsFragment
	 */
	public static ChatsFragment newInstance(String id_persona) {
		ChatsFragment chatsFragment = new ChatsFragment();
		Bundle arguments = new Bundle();
		arguments.putString("ID_PERSONA", id_persona);
		chatsFragment.setArguments(arguments);
		return chatsFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view  = inflater.inflate(R.layout.fragment_chats, container, false);
		context = getActivity();

		AppMelsavo.getInstance().setScreenChat(this);
		// Publicidad
		publicidad = view.findViewById(R.id.publicidad);
		mbfrsAd = view.findViewById(R.id.mbfrs_ad);

		try{
			// A missing argument bundle leaves idPersona as "". fetchList relies on it not being
			// null.
			idPersona = getArguments().getString("ID_PERSONA");
		}catch(Exception e){
		}

		prepareView();

		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener( (v, keyCode, event) -> {
			boolean resp = false;
			//evento back button
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back clears an active selection first and consumes the event. Without a
				// selection it passes to the activity.
				if(adapter != null && adapter.getNumSelectedChats() > 0) {
					clearSelection();
					resp =  true;
				}
			}
			return resp;
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(getActivity() instanceof MainActivity){
			((MainActivity) getActivity()).modifyActionBar(getString(R.string.chats), 16);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		try {
			if (AppMelsavo.getInstance().getUsuario().getVip() == 1) {
				publicidad.setVisibility(View.GONE);
			} else {
				loadAds();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

	}

	/**
	 * Metodo que se ocupa de preparar la vista de la clase
	 */
	private void prepareView() {
		listado = view.findViewById(R.id.list);
		listado.setOnScrollListener(this);
		adapter = new ChatsAdapter(getActivity(), items);
		listado.setAdapter(adapter);
		listado.setOnItemClickListener( (AdapterView<?> parent, View view, int position, long id) -> {
				// While any chat is selected, a tap toggles selection instead of opening the
				// conversation.
				if(adapter.getNumSelectedChats() <= 0){
					MensajeChat mensaje = (MensajeChat) listado.getAdapter().getItem(position);
					idSelected = position;
					chatSelected = mensaje;
					Intent intent = new Intent(getActivity(), ConversacionActivity.class);
					try {
						// A chat with one's own user id is not opened; a message is shown instead.
						if(Objects.equals(mensaje.getUserId(), AppMelsavo.getInstance().getSesion().getUserId())){
							Utiles.showInformativeMessage(getResources().getString(R.string.nochatyo), getErrorToastServiceModel());

						} else {
							intent.putExtra("id_persona", mensaje.getUserId());
							intent.putExtra("tipo", 15);
							intent.putExtra("seccion", true);
							intent.putExtra("pending", true);
							ChatsFragment.this.startActivityForResult(intent, 100);
						}
					} catch (Exception ignored) { }
				} else {
					performLongClick(position);
				}
			}
		);
		listado.setOnItemLongClickListener( (parent, view, position, id) -> {
			performLongClick(position);
			return true;
		});
		//imagen de fondo
		chatBckImg = view.findViewById(R.id.imgBackground);
		nochats = view.findViewById(R.id.nochats);

		//inicializamos
		loadPending();
		AppMelsavo.getInstance().notifyGAScreen("CHATS_LIST");
	}

	private ToastServiceModel getErrorToastServiceModel() {
		ToastServiceModel toastServiceModel = new ToastServiceModel(
				requireActivity().getApplicationContext(),
				getLayoutInflater(),
				(ViewGroup) requireActivity().findViewById(R.id.toast_layout_root)
		);
		toastServiceModel.setIsErrorMessage(true);

		return toastServiceModel;
	}

	/**
	 * Metodo que se encarga de obtener los mensajes pending
	 */
	public void loadPending() {
		Map<String,Object> map = new HashMap<String,Object>();
	    // put the page number
		map.put("page", 0);
		MRoute.call_pendings(this, getActivity(), map);
	}

	/**
	 * Metodo que se encarga de obtener los mensajes de todos los chats
	 */
	public void loadTodos() {
		Map<String,Object> map = new HashMap<String,Object>();
		// put the page number
		map.put("page", pagina);
		MRoute.call_chats_todos(this, getActivity(), map);
	}
	/**
	 * Metodo que se encarga de cargar la publicidad
	 */
	public void loadAds() {
		 if(mbfrsAd != null) mbfrsAd.setVisible();
	}

	/**
	 * Metodo que se ejecuta al destruir la clase
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AppMelsavo.getInstance().setScreenChat(null);
	}

	/**
	 * Metodo que procesa las respuestas del servidor segun la operacion
	 *
	 * @param res respuesta recibida
	 */
	@Override
	public void result(Mresponse res) {
		if(res.getOperation().equals(Keys.PENDING_CHATS)) {
			// An error on the pending load skips them and goes on to load all the chats.
			if(!res.hasError()) procesarPendings(res);
			else loadTodos();
		} else if(res.getOperation().equals(Keys.DELETE_PENDING_CHATS)) {
		    //volvemos a invocarlo
			loadPending();
		} else if(res.getOperation().equals(Keys.TODOS_CHATS)) {
			if(!res.hasError())
				procesarTodos(res);
			else {
				tryAgainGetChats();
			}
		} else if(res.getOperation().equals(Keys.PENDING_CHAT_DELETE)) {
			processPendingChatDeleted();
		} else if(res.getOperation().equals(Keys.GET_EXTENDED_PROFILE)) {
			if(res.hasError()) {
				FirebaseCrashlytics.getInstance().log("GET_EXTENDED_PROFILE - result - " + res.getErrorCode());
			} else {
				try {
					JSONObject obj = new JSONObject(res.getResult().toString());
					JSONObject obj1 = new JSONObject(obj.getString("result"));
					JSONObject user = obj1.getJSONObject("items").getJSONObject("user");

					Persona p1 = PersonaManager.getInstance().procesarPersona(user, true);

					MensajeChat mc;
					ArrayList<MensajeChat> itemsEjabber = MensajesXMPPManager.getInstance().getAllActiveUser("0");

					for (int i = 0; i < itemsEjabber.size(); i++) {
						mc = itemsEjabber.get(i);
						if(mc != null) {
							// Only adds XMPP chats for the user whose profile was requested,
							// identified by the response complement.
							if (mc.getUserId().equals(res.getComplemento())) {
								if(p1 != null) mc = fillPersonToChat(mc, p1);
								adapter.add(mc);
								if (adapter.getCount() == 0) {
									chatBckImg.setImageResource(R.drawable.vacio_chat);
									nochats.setVisibility(View.VISIBLE);
									listado.setVisibility(View.GONE);
								} else {
									chatBckImg.setImageResource(R.drawable.lleno_chat);
									nochats.setVisibility(View.INVISIBLE);
									listado.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								}
							}
						} else {
							// Only reached when mc is null.
							FirebaseCrashlytics.getInstance().log("mc null");
						}
					}
					if(p1 != null){
						PersonaChatsManager.getInstance().add(p1);
						procesarLocale(p1.getId());
					}
				} catch (JSONException ex) {
					Log.e("Error al obtener extended profile..." + ex.toString());
					FirebaseCrashlytics.getInstance().log("ChatPending - result - " + ex.toString());
				}
			}
		} else if(res.getOperation().equals(Keys.DELETE_SELECTED_CHATS)) {
			procesarDeleteSelChats(res);
		}
	}

	private void tryAgainGetChats() {
		// Allows four automatic retries: retriesCount goes 1..4, and the fifth failure shows the
		// dialog. The counter is never reset, so after that every failure goes straight to the
		// dialog.
		if (retriesCount > 3) {
			showTryLoadErrorMessage();
		}
		else {
			retriesCount++;
			loadTodos();
		}
	}

	private void showTryLoadErrorMessage() {
		if (getActivity() != null) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(getString(R.string.error_message_something_went_wrong));
			alert.setPositiveButton(getString(R.string.try_again),
					(dialogInterface, i) -> loadTodos());
			alert.show();
		}
	}

	/**
	 * Metodo que se encarga de procesar los mensajes pending
	 *
	 * @param res
	 */
	public void procesarPendings(Mresponse res) {
		try {
			JSONObject obj = new JSONObject(res.getResult().toString());
			JSONObject obj1 = new JSONObject(obj.getString("result"));
			JSONArray users = new JSONArray(obj1.getString("users"));
			JSONArray items  = new JSONArray(obj1.getString("items"));

			for (int i = 0; i < users.length(); i++){
				JSONObject user  = users.getJSONObject(i);
				Persona p = PersonaManager.getInstance().procesarPersona(user, true);
				if(p != null) {
					if(!PersonasBlockedManager.getInstance().isBlocked(p.getId())) {
						PersonaManager.getInstance().updateElementById(p.getId(), p);
						PersonaChatsManager.getInstance().add(p);
						personas.put(p.getId(), p);
					} else {
						//se almacenan todos aquellos usuarios que se encuentren bloquedos
						blockeds.put(p.getId(), p);
					}
				}
			}

			for (int i = 0; i < items.length(); i++){
				try {
					JSONObject msg = items.getJSONObject(i);
					if(!blockeds.containsKey(msg.getString("userid"))) {
						MensajeChat m = new MensajeChat();
						try { m.setTiempo(msg.getLong("when")); } catch (Exception ignored) { }
						m.setId(msg.getString("id"));
						m.setUserId(msg.getString("userid"));
						m.setContent((msg.getString("content")));
						m.setPending(true);

						if (personas.get(m.getUserId()) != null) m = fillPersonToChat(m, personas.get(m.getUserId()));
						// verificamos si existe en la lista de mensajes pending del server
						if (chatsPending.containsKey(m.getUserId())) {
							// The count grows by one for each pending item of the same user. For
							// example, three items from user "7" give numMessages "3", and the map
							// keeps the last of them as that user's chat.
							m.setNumMessages(String.valueOf(Integer.parseInt(chatsPending.get(m.getUserId()).getNumMessages())  + 1));
						} else {
							m.setNumMessages("1");
						}
						chatsPending.put(m.getUserId(), m);
					}
				} catch (Exception ex) {
					Log.e("Procesar mensajes pending del server:" + ex.toString());
				}
			}
			loadTodos();
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("PROCESS chats: " + e.toString());
			FirebaseCrashlytics.getInstance().log("ChatPending - procesar - " + e.toString());
		}
	}

	/**
	 * Metodo que se encarga de procesar los mensajes de todos los chats
	 *
	 * @param res
	 */
	public void procesarTodos(Mresponse res) {
		try {

			if(res != null && res.getResult() != null) {
				JSONObject obj = new JSONObject(res.getResult().toString());
				if(obj.has("result")) {
					JSONObject obj1 = new JSONObject(obj.getString("result"));
					JSONArray users = new JSONArray(obj1.getString("users"));
					JSONArray items = new JSONArray(obj1.getString("items"));

					for (int i = 0; i < users.length(); i++) {
						JSONObject user = users.getJSONObject(i);
						Persona p = PersonaManager.getInstance().procesarPersona(user, true);
						if (p != null) {
							if(!PersonasBlockedManager.getInstance().isBlocked(p.getId())) {
								PersonaManager.getInstance().updateElementById(p.getId(), p);
								PersonaChatsManager.getInstance().add(p);
								personas.put(p.getId(), p);
							} else {
								//se almacenan todos aquellos usuarios que se encuentren bloquedos
								blockeds.put(p.getId(), p);
							}
						}
					}

					for (int i = 0; i < items.length(); i++) {
						try {
							JSONObject msg = items.getJSONObject(i);
							if (!blockeds.containsKey(msg.getString("userid"))) {
								MensajeChat m = new MensajeChat();
								m.setTiempo(Utiles.processDate(msg.getString("when")));
								m.setUserId(msg.getString("userid"));
								if (personas.get(m.getUserId()) != null) {
									m = fillPersonToChat(m, personas.get(m.getUserId()));
									//almacenamos toda la informacion pertinente
									chatsTodos.put(m.getUserId(), m);
								}
							}
						} catch (Exception ex) {
							Log.e("Procesar chat todos del server:" + ex.toString());
						}
					}
				}
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("PROCESS chats: " + e.toString());
			FirebaseCrashlytics.getInstance().log("ChatTodos - procesar - " + e.toString());
		}
		procesarLocale();
	}
	/**
	 * Unifica los chats locales sin filtrar por persona
	 */
	public void procesarLocale() {
		procesarLocale(null);
	}
	/**
	 * Metodo que se encarga de unificar los chats con diferentes opciones
	 *
	 * @param idPersona
	 */
	public void procesarLocale(String idPersona) {
		try {
			ConcurrentHashMap<String, MensajeChat> myPending = AppMelsavo.getInstance().getPendingMessage();
			// recuperamos los chat que tenemos guardados en la tabla de pending message
			if (myPending.size() > 0) {
				MensajeChat m = null;
				Persona p;
				for (Map.Entry<String, MensajeChat> MensajesChats : myPending.entrySet()) {
					m = MensajesChats.getValue(); //el mensaje
					if (TextUtils.isEmpty(idPersona) || m.getUserId().equals(idPersona)) {
						//get persona Id
						p = PersonaManager.getInstance().getFromAllByElement(m.getUserId());
						if (p == null) {
							Log.e("persona nula");
						} else {
							PersonaChatsManager.getInstance().add(p);
							m = fillPersonToChat(m, p);
							// agregamos a la lista de chats locales
							// En esta lista vamos a tener el chat recuperado de la base de datos de melsavo
							chatsLocale.put(m.getUserId(), m);
						}

						// con una persona concreta no se actualiza el listado
						if(!TextUtils.isEmpty(idPersona)){
							// Returns after the first match, so at most one message for that user
							// is merged.
							return;
						}
					}
				}
			}
		}catch(Exception ex){
			Log.e(ex.toString());
		}

		// Runs even when reading pending messages failed, so the list is still rebuilt.
		procesarEjabber(); // fecth list
	}

	/**
	 * Metódo que se encarga de procesar los mensajes obtenidos desde XMPP
	 *
	 */
	private void procesarEjabber(){
		MensajeChat m;
		Persona p;
		ArrayList<MensajeChat> itemsEjabber = MensajesXMPPManager.getInstance().getAllActiveUser("0");
		for (int i = 0; i < itemsEjabber.size(); i++) {
			m = itemsEjabber.get(i);
			p = PersonaManager.getInstance().getFromAllByElement(m.getUserId());
			if(p == null){
				Log.e("persona nula");
			} else {
				PersonaChatsManager.getInstance().add(p);
				m = fillPersonToChat(m, p);
			}
			//marcamos el chat como pendiente
			m.setPending(true);
			if(chatsLocale.containsKey(m.getUserId())){
				m.setNumMessages(chatsLocale.get(m.getUserId()).getNumMessages());
			}
			// Se agrega a la lista de chats locales
			// En esta lista se almacena el chat recuperado directamente de XMPP (la charla sin guardar en el servidor)
			chatsLocale.put(m.getUserId(), m);
		}
		//Actualizamos la lista...
		fetchList();
	}

	private void fetchList(){
		items.clear();
		MensajeChat m;
		contador = 0;

		// se recuperan los chats de todos los mensajes
		if(chatsTodos != null) {
			for (Map.Entry<String, MensajeChat> MensajesChats : chatsTodos.entrySet()) {
				boolean isPending = false;
				m = MensajesChats.getValue();
				if (chatsPending.containsKey(m.getUserId())) {
					// si esta en pending nos quedamos con ese elemento pending
					m = chatsPending.get(m.getUserId());
					isPending = true;
				}
				if (chatsLocale.containsKey(m.getUserId())) {
					//reemplazamos el mensaje pending
					if (!isPending) {
						m = chatsLocale.get(m.getUserId());
					} else {
						// el pending tiene prioridad sobre el local
						m = chatsPending.get(m.getUserId());
					}
				}

				if(m != null && m.isPending()){
					contador ++;
				}
				if(m != null) {
					Message lastMessageChat = MensajesXMPPManager.getInstance().getLastMessageByUserId(m.getUserId());
					// Fills in empty content from the last XMPP message. m.getContent() must not
					// be null here, or isEmpty throws and the whole rebuild stops.
					if(lastMessageChat != null && m.getContent().isEmpty()) {
						m.setContent(lastMessageChat.getBody());
						Log.e( lastMessageChat.getPersonaFromNombre() + " Texto del mensaje en xmpp: "+  lastMessageChat.getBody());
					}
					Log.e(m.getUserName() + " de " + m.getUserId() + " Texto del mensaje: "+  m.getContent());
					items.add(m);
				}
			}
			for (Map.Entry<String, MensajeChat> MensajesChats : chatsLocale.entrySet()) {
				m = MensajesChats.getValue();
				//si los datos recuperador no estan en el listado último server los agregamos
				if(!chatsTodos.containsKey(m.getUserId())) {
					items.add(m);
					if(m.isPending()){
						contador ++;
					}
				}
			}

			/*--- hacemos reset del adapter verificando los items ---*/
			if(adapter != null) {
				// Sorting only happens when the adapter already has rows. The adapter was built on
				// the same items list, so this sorts the freshly rebuilt data in place.
				if (adapter.getCount() > 0) {
					adapter.sort(new MChatComparator());
					adapter.setNotifyOnChange(true);
				}
				try {
					if (items.size() == 0 && adapter.getCount() == 0) {
						chatBckImg.setImageResource(R.drawable.vacio_chat);
						nochats.setVisibility(View.VISIBLE);
						listado.setVisibility(View.GONE);
					} else {
						chatBckImg.setImageResource(R.drawable.lleno_chat);
						nochats.setVisibility(View.INVISIBLE);
						listado.setVisibility(View.VISIBLE);
						adapter.notifyDataSetChanged();
					}
				} catch (Exception ignored) { }
			}
		}
		try {
			//actualizar los chat read y pending
			Log.e("Contador de mensajes:" + contador);
			// The global chat counter is only ever raised here, never lowered. Going down happens
			// through markChatRead or resetChat.
			if (AppMelsavo.getInstance().getInfo().getMy_list_chats() < contador) {
				AppMelsavo.getInstance().getInfo().setMyListChats(contador);
				if(isAdded() && getActivity() != null) {
					((MainActivity) getActivity()).updateChatCounter();
					((MainActivity) getActivity()).updateCounter();
				}
			}
		} catch( Exception ignored) { }

		// When the fragment was opened for a specific user, that chat is opened once the list is
		// ready. autoLaunch clears idPersona first, so later rebuilds do not reopen it.
		if (!idPersona.isEmpty()) {
			autoLaunch();
		}
	}

	private void autoLaunch() {
	    // Este metodo es el que se encarga de automaticamente lanzar el chat de la persona indicada
		MensajeChat mensaje = adapter.getItem2(idPersona);
		// limpiamos el valor
		clearIdPersona();
		// si existe el mensaje
		if(mensaje != null) {
			// -2 marks that the selection did not come from a tap. marcarLeido later recomputes
			// the position from chatSelected.
			idSelected = -2;
			// El valor seleccionado es este mensaje/chat
			chatSelected = mensaje;
			if(getActivity() != null && !getActivity().isFinishing()){
				Intent intent = new Intent(getActivity(), ConversacionActivity.class);
				try {
					intent.putExtra("id_persona", mensaje.getUserId());
					intent.putExtra("tipo", 15);
					intent.putExtra("seccion", true);
					intent.putExtra("pending", true);
					ChatsFragment.this.startActivityForResult(intent, 100);
				} catch (Exception ignored) { }

			}
		}
	}

	private  void clearIdPersona(){
		if(getActivity() != null && !getActivity().isFinishing()){
			// Setea que no estas esperando por nadie
			((MainActivity) getActivity()).clearWaitForChat();
		}
		idPersona = "";
	}
	/**
	 * Metodo que se encarga de completar el mensaje de chat con los datos de la persona que lo envia
	 *
	 * @param m
	 * @param persona
	 * @return
	 */
	private MensajeChat fillPersonToChat(MensajeChat m, Persona persona){
		m.setUserAvatar(persona.getImagen());
		m.setUserName(persona.getNombre());
		m.setUserLocalidad(persona.getCiudad());
		m.setUserTime(persona.getOfflineWhen());
		m.setUserConectado(persona.isIsconectado());
        m.setUserEdad(persona.getEdad());
        m.setUserIdPais(persona.getId_country());
        m.setUserIdProvincia(persona.getId_provincia());
        m.setUserPais(persona.getCountry());
        m.setUserProvincia(persona.getProvincia());
		return m;
	}

	/**
	 * Metodo que se encarga de re inicializar todos los items y hashmaps recuperados
	 */
	public void reInit(){
		//adaptador
		if(adapter != null) adapter.resetItems();
		//inicializamos las hashmaps
		chatsTodos = new HashMap<String, MensajeChat>(); // chats
		chatsPending = new HashMap<String, MensajeChat>(); // chats pendientes
		chatsLocale = new HashMap<String, MensajeChat>(); // chats de ejabber
		personas = new HashMap<String, Persona>(); // personas

		// reseteamos las paginas al primer valor
		preTotalItems = 0;
		pagina = 1;

		clearIdPersona();
		// se resean los blockeds a referencias nuevas
		blockeds = new HashMap<String, Persona>();
		loadPending();
	}

	/**
	 * Metodo que recarga los chats locales
	 */
	public void reload() {
		procesarLocale();
	}

	/**
	 * Metodo que se ejecuta automatico al recibir un result
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			String content = "";
			long when = 0 ;
			if(data != null) {
				// recuperamos los datos necesarios para saber donde estamos...
				content = data.getStringExtra("content");
				when = data.getLongExtra("date", System.currentTimeMillis());
			}
			marcarLeido(content, when);
			// con resultCode 5 recargamos todo
			if(resultCode == 5) reInit();
		} catch(Exception ex){
	        Log.e("Error al recuperar mensajes. "+ ex.toString());
			FirebaseCrashlytics.getInstance().recordException(ex);
		}

	}

	/**
	 *  Metodo que se encarga de mandar el request para marcar el chat seleccionado como leído
	 *
	 * @param content
	 * @param when
	 */
	public void marcarLeido(String content, long when) {
		// recuperamos a ver de donde venimos
		// y a quien recuperamos
		Log.e("marcarLeido... 1 " + idSelected);
		try {

			if(chatSelected != null) {
					// The position is looked up again by user id because the list may have been
					// rebuilt and re-sorted since the tap. The tapped index can then point to
					// another chat.
					idSelected = adapter.getItemPosition(chatSelected.getUserId());
			}
			clearIdPersona();
			Log.e("marcarLeido... 3");

			//solo si tenemos una texto mostramos la actualizacion del texto
			// También dependiendo de si tiene o no el mensaje
			if (!content.isEmpty()) {
				items.get(idSelected).setContent(content);
				items.get(idSelected).setTiempo(when);
			}

			// The global counter is only decremented when the chat was still pending, so opening
			// an already read chat does not lower it twice.
			if (items.get(idSelected).isPending()) {
				AppMelsavo.getInstance().getInfo().markChatRead();
				((MainActivity) getActivity()).updateChatCounter();
				((MainActivity) getActivity()).updateCounter();
			}
			// visto del chat...
			items.get(idSelected).setPending(false);
			items.get(idSelected).setNumMessages(String.valueOf(0));

			// actualizamos el chat en todos los listados donde exista
			if (chatsTodos.containsKey(items.get(idSelected).getUserId())) {
				chatsTodos.put(items.get(idSelected).getUserId(), items.get(idSelected));
			}
			if (chatsPending.containsKey(items.get(idSelected).getUserId())) {
				chatsPending.put(items.get(idSelected).getUserId(), items.get(idSelected));
			}
			if (chatsLocale.containsKey(items.get(idSelected).getUserId())) {
				chatsLocale.put(items.get(idSelected).getUserId(), items.get(idSelected));
			}
			MensajesXMPPManager.getInstance().setUsuarioVisto(items.get(idSelected).getUserId());
			AppMelsavo.getInstance().removeMessage(items.get(idSelected));
			adapter.notifyDataSetChanged();

			Map<String, Object> map = new HashMap<>();
			// This uses chatSelected rather than the item at idSelected. A null chatSelected
			// throws here, after the local read marking has already been applied.
			map.put("idu", this.chatSelected.getUserId());
			eliminarPending(map);
			Log.e("marcarLeido... 4");
			// Rebuilds from local and XMPP data without a new server call.
			procesarLocale();
			Log.e("marcarLeido... 5");
		} catch (Exception ex) {
			Log.e("Error al obtener extended profile..." + ex.toString());
			FirebaseCrashlytics.getInstance().log("ChatPending - result - " + ex.toString());
		}
	}
	/**
	 * Metodo que se encarga de eliminar el mensaje de pending del usuario
	 *
	 * @param param
	 */
	public void eliminarPending(Map<String, Object> param){
		MRoute.call_delete_chat_from_user(this, getActivity(), param);
	}
	/**
	 * Metodo que recupera la cantidad de elementos que aparecen en pantalla y los actualiza
	 *
	 * @param view
	 * @param firstVisibleItem
	 * @param visibleItemCount
	 * @param totalItemCount
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(view.getId() == R.id.list){
			// Asks for the next page when within five rows of the end. preTotalItems makes this
			// happen once per list size, so repeated scroll events at the same size do not request
			// the same page again.
			if(firstVisibleItem + (visibleItemCount + 5) >= totalItemCount) {
				if(preTotalItems != totalItemCount) {
					preTotalItems = totalItemCount;
					loadMore();
				}
			}
		}
	}

	/**
	 * Metodo que se ocupa de actualizar el listado desde la pagina en la que nos encontrabamos
	 */
	private void loadMore() {
		// The page advances before the request and is not rolled back on failure. Retries from
		// tryAgainGetChats ask for the current page again.
		pagina ++;

		Map<String,Object> map = new HashMap<String,Object>();
		// put the page number
		map.put("page", pagina);
		MRoute.call_chats_todos(this, getActivity(), map);
	}

	/**
	 * Metodo que borra todos los pending messages de la base de datos
	 */
	public void deleteAllPending(){
		MRoute.call_delete_all_pending_chats(this, context);

		//borramos la lista de mensajes
		AppMelsavo.getInstance().cleanAllPendingLocalMessages();
		//reasignamos a nueva instancia de pending...
		chatsPending = new HashMap<String, MensajeChat> ();
		MensajesXMPPManager.getInstance().removeAllChatPending();
		// reseteamos los contadores de los items
		for(int i = 0; i < items.size(); i++){
			MensajeChat m = items.get(i);
			//modificamos los valores
			m.setNumMessages("0");
			m.setPending(false);
		}
		//llamados al adapter para actualizar lo cambios.
		if(adapter != null) adapter.notifyDataSetChanged();
		if(isAdded() && getActivity() != null) {
			((MainActivity) getActivity()).updateChatCounter();
			((MainActivity) getActivity()).updateCounter();
		}
		AppMelsavo.getInstance().getInfo().resetChat();

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Metodo que se ocupa de limpiar la selección
	 */
	public void clearSelection() {
		if(adapter != null) adapter.clearSelection();
	}
	@Override
	public void stopTasks() {

	}

    /**
     * Metodo que se encarga de borrar los chats seleccionados, previa confirmacion
     */
	public void deleteChats(){
		List<String> chats = null;
		//recuperamos los chats de usuario seleccionados
		if(adapter != null) chats = adapter.getSelectedChatsUserIds();
		if(chats != null && chats.size() > 0) {
            final String[] chat = chats.toArray(new String[0]);
            //Modal
			showDialogConfirmDeleteChats(chat);
		}
	}
	/**
	 * Metodo que se ocupa de mostrar el dialogo de confirmación al borrar los chats
	 * @param chats array de ids de chats
	 */
	public void showDialogConfirmDeleteChats(String[] chats) {
		if(chats != null && chats.length > 0) {
			final Dialog dialog = new Dialog(getActivity(), R.style.Theme_blanco);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.popup_mensaje);
			dialog.setCancelable(true);

			TextView texto = (TextView) dialog.findViewById(R.id.texto);

			String message = "";
			// A single selected chat gets a detailed message. Its location detail grows as country
			// and province differ from the current user's, for example "city" for the same
			// province, or "city, province, country" for another country.
			if (chats.length <= 1) {
                MensajeChat mensajeChat = adapter.getItem2(chats[0]);
				//segun coincidan pais y provincia con los del usuario se muestra mas o menos detalle de la localidad
				String localidad = "";
				if (AppMelsavo.getInstance().getUsuario().getCountry_id() == mensajeChat.getUserIdPais()) {
					if (AppMelsavo.getInstance().getUsuario().getProvince_id() == mensajeChat.getUserIdProvincia()) {
						localidad = mensajeChat.getUserLocalidad();
					} else {
						localidad = mensajeChat.getUserLocalidad() + ", " + mensajeChat.getUserProvincia();
					}
				} else {
					localidad = mensajeChat.getUserLocalidad() + ", " + mensajeChat.getUserProvincia() + ", " + mensajeChat.getUserPais();
				}
				// Name and age are joined with no separator before being formatted into the
				// string.
				message = String.format(getString(R.string.del_chats_confirm_1), mensajeChat.getUserName() + mensajeChat.getUserEdad(), localidad);

			} else {
				//los mensajes pueden ser varios, mostramos otro
				message = String.format(getString(R.string.del_chats_confirm_2), chats.length);
			}
			texto.setText(message);

			Button cancel = (Button) dialog.findViewById(R.id.ccancel);
			cancel.setOnClickListener(v -> dialog.dismiss());

			Button ok = (Button) dialog.findViewById(R.id.ook);
			final String[] usuarios = chats;
			ok.setOnClickListener(v -> {

                Map<String,Object> map = new HashMap<String,Object>();
				map.put("usersToDelete", Utiles.ArraytoString(usuarios));
				MRoute.call_delete_selected_chats(ChatsFragment.this, getActivity(), map);
				dialog.dismiss();
			});

			dialog.show();
		}
	}

	/**
	 * Metodo que se encarga de procesar los mensajes de pending eliminados del servidor
	 */
	private void processPendingChatDeleted() {
	}

	public void performLongClick(int position) {
		if(adapter != null) adapter.onLongItemClick(position);
		// adapter is dereferenced even when the null check above skipped the call. 18 and 16
		// switch the action bar between selection mode and normal mode.
		if(adapter.getNumSelectedChats() <= 0) {
			((MainActivity) getActivity()).modifyActionBar(getString(R.string.chats), 16);
		} else {
			((MainActivity) getActivity()).modifyActionBar(getString(R.string.chats), 18);
		}
	}

	/**
	 * Metodo que se encarga de analizar el resultado de llamar a borrar los chats seleccionados
	 *
	 * @param res
	 */
	public void procesarDeleteSelChats(Mresponse res) {
		//analizamos el mensaje
		try {
			// On success the whole list is reloaded from the server, leaving selection mode.
			if( !res.hasError() ) {
				//limpiamos todos lo datos y recargamos todo.
				((MainActivity) getActivity()).modifyActionBar(getString(R.string.chats), 16);
				reInit();
			}
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("PROCESS chats: " + e.toString());
			FirebaseCrashlytics.getInstance().log("ChatTodos - procesar - " + e.toString());
		}
	}
}
