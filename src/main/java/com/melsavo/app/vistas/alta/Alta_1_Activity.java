/*
 * Runs the first sign-up step, where the user picks a profile photo from the gallery, the camera
 * or their Facebook albums, or skips to Alta_2_Activity. Gallery and camera requests first check
 * runtime permissions. Once granted, the picked or captured image goes to the crop screen, and the
 * cropped file is uploaded through MRoute.call_send_image_profile. The Facebook path logs in,
 * fetches the user's albums through the Graph API and opens GridActivity; that screen returns
 * result code 7 with the chosen photo id, which is sent together with the session token. Server
 * replies reach result(), which stores the new photo URL on the current user, shows it and opens
 * the next step. On creation the activity also fetches the messaging token and registers it with
 * the server.
 */
package com.melsavo.app.vistas.alta;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.melsavo.app.GridActivity;
import com.melsavo.app.R;
import com.melsavo.app.componentes.media.CropManagerKt;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.FacebookAlbum;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Log;
import com.melsavo.app.utiles.MyActivityFragment;
import com.melsavo.app.utiles.PermissionsManager;
import com.melsavo.app.utiles.Utiles;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Alta_1_Activity extends MyActivityFragment implements OnClickListener, MDelegate {
	
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. They must
     * stay distinct from UCrop.REQUEST_CROP so that the crop result still reaches
     * handleCropResult.
     */
    private static final int REQUEST_SELECT_PICTURE = 0x01,
    					 REQUEST_CAMERA_PICTURE = 0x02;

    /**
     * Read permissions asked for at Facebook login. The list is filled in onCreate, so
     * callFacebook relies on onCreate having run first.
     */
    private final List<String> permissions = new ArrayList<>();

    private Button continuar, elegir_archivo, hacer_foto, desde_facebook;

    private ImageView avatar;
    /**
     * Facebook access token string. It is set only after a successful Graph me request, and it is
     * sent with the chosen album photo in onActivityResult. It stays null until then.
     */
    private String token_sesion;
    private Context contexto;
    private LoginResult session_user;
	/**
	 * Content URI that the camera writes into. callCamera sets it before the camera starts, and
	 * the REQUEST_CAMERA_PICTURE branch reads it back.
	 */
	private Uri fileUri;
	
    /**
     * Messaging registration token. The completion listener in checkPush sets it before sendPush
     * reads it.
     */
    private String regid;

    /**
     * Receives Facebook login results. onActivityResult forwards every request it does not handle
     * itself to this manager, and that is how the callback registered in callFacebook gets called.
     */
    private CallbackManager callbackManager;

	/**
	 * Event action names that notifyEvent sends, one for each photo source button.
	 */
	private final String FOTOFB= "button_fotofacebook";
	private final String FOTOGALLERY= "button_fotogalery";
	private final String FOTOPHOTO= "button_takephoto";
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alta_1);
        contexto = this;
        
        createActionBar();
  
        avatar = (ImageView) findViewById(R.id.avatar);
        continuar = (Button) findViewById(R.id.continuar);
        elegir_archivo = (Button) findViewById(R.id.elegir_archivo);
        hacer_foto = (Button) findViewById(R.id.hacer_foto);
        desde_facebook = (Button) findViewById(R.id.desde_facebook);
       
        continuar.setOnClickListener(this);
        elegir_archivo.setOnClickListener(this);
        hacer_foto.setOnClickListener(this);
        desde_facebook.setOnClickListener(this);
        
        permissions.add ("email");
        permissions.add ("user_photos");    

        // The token fetch is asynchronous, and sendPush runs inside its listener, so regid is
        // always set before it is sent.
        checkPush();
        // Created here, before any click can happen, so that callFacebook can register on it.
        callbackManager = CallbackManager.Factory.create();
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.METHOD, "email");
        AppMelsavo.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
    }
    
    public void checkPush() {
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // When the token fetch fails, nothing is stored or sent for this device.
                    if (!task.isSuccessful()) {
                        return;
                    }

                    // Get new FCM registration token
                    regid = task.getResult();

                    // The token is stored locally before it is sent, so later screens can read it
                    // back through getRegistrationId.
                    AppMelsavo.getInstance().storeRegistrationId(Alta_1_Activity.this, regid);
                    sendPush();
                });
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onRequestPermissionsResult(int, java.lang.String[], int[])
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// Codes 10 and 20 match the ones that requestCamera and requestGallery pass to
		// requestPermissions. An empty grant array is handled the same way as a denial: an error
		// toast is shown.
		switch(requestCode) {
        
			case 10: // camera
			if(grantResults.length > 0) {
		                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
		                	callCamera();
		                else
		                    Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
		    } else
		           Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
            
		                    break;
			case 20: // gallery
		    if(grantResults.length > 0) {
		                if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
		                	callGallery();
		                else
		                    Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
		    } else
		           Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
   
		            break;
		}
		
		
	}    
	
    /**
     * Builds a new error-style toast model on each call, using the toast_layout_root view of this
     * layout.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastServiceModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(), (ViewGroup)findViewById(R.id.toast_layout_root));
        toastServiceModel.setIsErrorMessage(true);
        return toastServiceModel;
    }

    /**
     * Sends the registration token together with the device id and the language to the
     * push-registration route.
     */
    private void sendPush(){

    	Map<String, Object> parametros = new HashMap<String, Object>();
    	parametros.put("token", regid);
    	parametros.put("deviceId", Utiles.getDeviceId(this));
    	parametros.put("lang", Utiles.getLang());
    	MRoute.call_set_push(this, parametros);
    }

    /**
     * Sends an analytics event with category signup, the given action and label signup_photo, then
     * a screen view hit, under the screen name Alta_1_Activity.
     */
    public void notifyEvent(String evento) {

        Tracker mTracker = AppMelsavo.getInstance().getTracker();
    	mTracker.setScreenName("Alta_1_Activity");
    	mTracker.send(new HitBuilders.EventBuilder()
				.setCategory("signup")
				.setAction(evento)
    			.setLabel("signup_photo")
    			.build());
   
    	//Manually send screen view!
    	mTracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Replaces the action bar title with a custom view that shows the step title and hides the
     * step number; tapping the back area finishes this activity. getActionBar is used without a
     * null check, so the theme must provide an action bar.
     */
    public void createActionBar(){
    	
    	getActionBar().setDisplayShowHomeEnabled(false);
    	getActionBar().setDisplayShowTitleEnabled(false);
         
    	LayoutInflater vi = LayoutInflater.from(this);
        View v = vi.inflate(R.layout.custom_activity_alta_actionbar, null);
        
        TextView titulo = (TextView) v.findViewById(R.id.titulo);
        TextView numeroPaso =  (TextView) v.findViewById(R.id.numero);
        LinearLayout volver_atras =  (LinearLayout) v.findViewById(R.id.latras);
        
        titulo.setText(getResources().getString(R.string.alta_paso1));
        numeroPaso.setVisibility(View.GONE);
        
        volver_atras.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
       
        getActionBar().setCustomView(v);
   
        getActionBar().setDisplayShowCustomEnabled(true);	
    }
    
	@Override
	public void onClick(View v) {

		// Buttons are told apart by comparing identity with the fields set in onCreate. continuar
		// skips the photo and goes straight to the next step. Each photo button logs its analytics
		// event before starting its flow.
		if(v == continuar) {
			
			Intent i = new Intent(contexto, Alta_2_Activity.class);
			startActivity(i);
		}else if(v==elegir_archivo){

			notifyEvent(FOTOGALLERY);	
			requestGallery();
		
		}else if (v==hacer_foto){

			notifyEvent(FOTOPHOTO);
			requestCamera();
			
		} else if (v==desde_facebook){

			notifyEvent(FOTOFB);
			callFacebook(); 
		}
		

	}	
	
	/**
	 * A null intent does nothing. An intent without an output URI shows an error toast instead of
	 * uploading.
	 */
	private void handleCropResult(Intent result) {
		
		if (result != null) {
			
			final Uri resultUri = UCrop.getOutput(result);
			
			if (resultUri != null) {
				procesarImagen(resultUri);	
			} else {
				FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.error_compra), 1).show();
			}
		}
	}			

	/**
	 * The URI's path is turned straight into a File, so this expects a URI whose path is a local
	 * file path. Failures are reported to Crashlytics and logged, and no message is shown to the
	 * user.
	 */
	public void procesarImagen(Uri uriImage){
		
		try {
			
			File file = new File(uriImage.getPath());
	        
			MRoute.call_send_image_profile(this, file);				
			
		} catch (Exception e) {
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("Error al procesar la imagen.: "+e.toString());
		}
			
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		
		// Order matters here. The gallery, camera and crop request codes are tested first, then
		// result code 7 from the album grid, and anything left goes to the Facebook callback
		// manager.
		if (requestCode== REQUEST_SELECT_PICTURE) {
			
			// When data is null, the gallery branch ends without doing anything.
			if (data != null) {
				
				
                try {
					Uri selectedUri = data.getData();
					
					if (selectedUri != null) {
						
						CropManagerKt.startCropActivity(this, selectedUri);

					} else 
						Log.e("ERROR");
					
					
                } catch (Exception e) {
                	e.printStackTrace();
                }	
                
			}
		} else if (requestCode== REQUEST_CAMERA_PICTURE) {
			
			// fileUri is set in callCamera before the camera starts. The crop is started only
			// when the camera returned a picture.
			if (resultCode == Activity.RESULT_OK && fileUri != null) {
		        try {
		        	CropManagerKt.startCropActivity(this, fileUri);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }			
			}
		}  else if (requestCode == UCrop.REQUEST_CROP) { // UCrop
			// handleCropResult accepts null data.
			handleCropResult(data);
		} else if (resultCode == 7) {
			
			String url_imagen_facebook= data.getStringExtra("URL_IMAGEN_FACEBOOK");
			String id_photo=data.getStringExtra("ID_IMAGEN_FACEBOOK");
			
			// The single photo id is wrapped through Utiles.createEstructuraString and then sent
			// as photoid, together with the session token.
			HashMap<Integer, String> p = Utiles.createEstructuraString(new String[]{id_photo});
			
			Map<String, Object> parametros = new HashMap<String, Object>();
	    	parametros.put("photoid", p);
	    	parametros.put("token", token_sesion);
			
			MRoute.call_send_main_photo_facebook(contexto, parametros);
			
		} else {
			
			// Forwarding here lets the Facebook SDK finish the login that callFacebook started.
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}

	}
	
	/**
	 * The login is started before the callback is registered. This works because the login result
	 * only arrives later, through onActivityResult and callbackManager.
	 */
	public void callFacebook () {
		
		LoginManager.getInstance().logInWithReadPermissions(this, permissions);
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
		    @Override
		    public void onSuccess(LoginResult loginResult) {

		        GraphRequest request = null;

		        // A Graph me request checks the new token. Only when it returns no error are the
		        // login result and token stored and the albums loaded for the user id.
		        request = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {
		                FacebookRequestError error = response.getError();

		                if (error != null) {

		                	Utiles.showInformativeMessage(getResources().getString(R.string.error_acceso_fb), getErrorToastServiceModel());
		                    
		                } else {
		                    
		                    try {
		                    	session_user = loginResult;
		                    	token_sesion = session_user.getAccessToken().getToken();
			            		loadAlbum(session_user.getAccessToken().getUserId().toString());

						
		                    	} 
			                   catch (Exception e) {
			                    	FirebaseCrashlytics.getInstance().recordException(e);
			                    	Log.e("Error al procesar el json de FB");
			                        e.printStackTrace();

			                    }
			                    
			                }
		            });

		            request.executeAsync();

		        }

		    @Override
		    public void onCancel() {
		        Log.e("facebook login canceled");
		        
		    }
		    
		    @Override
		    public void onError(FacebookException e) {
		        Log.e("dd","facebook login failed error");
		    }
		});
   
	}	
	
	/**
	 * Asks the Graph API for the user's albums, with the id, picture and name fields, using the
	 * SDK's current access token, which the login has just set. The raw response text is passed to
	 * procesarAlbums.
	 */
	public void loadAlbum(String uid){
		
        Bundle params = new Bundle();
        params.putString("fields", "id, picture, name");
	
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/"+uid+"/albums",          
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {

                    	procesarAlbums(response.getRawResponse());
                    }
                }
        ).executeAsync();		
	}
	
	/**
	 * Each entry in the data array becomes one album. A missing id throws out to the outer catch
	 * and aborts the whole list. The cover comes from picture.data.url and the name is optional. A
	 * failure in those two fields drops only that album. Example: two albums, the second without
	 * picture, give two entries, and the second has no cover.
	 */
	public void procesarAlbums(String Jsonalbums){
		
		try{		

			JSONObject json = new JSONObject(Jsonalbums);
			
			String albums = json.getString("data");
			
			List<FacebookAlbum> mList = new ArrayList<FacebookAlbum>();
			
			JSONArray array = new JSONArray(albums);
			
			for (int i = 0; i < array.length(); ++i) {

				JSONObject json_photo = array.getJSONObject(i);
				
				FacebookAlbum element = new FacebookAlbum();
				
				element.setId(json_photo.getString("id"));
			
				try {
					
					if (json_photo.has("picture")) {
						
						element.setCover(json_photo.getJSONObject("picture").getJSONObject("data").getString("url"));
					}
					
					if (json_photo.has("name")) {
						
						element.setName(json_photo.getString("name"));
					}

					element.setGrupo(1);						
					mList.add(element);
				} catch (Exception e) {
					
					FirebaseCrashlytics.getInstance().recordException(e);
				}

			}
	
			// The grid receives the album list and the access token. session_user must already be
			// set; onSuccess sets it before calling loadAlbum.
			Intent mIntent = new Intent(contexto, GridActivity.class);
			mIntent.putParcelableArrayListExtra("albums", (ArrayList<FacebookAlbum>) mList);
			mIntent.putExtra("access_token", session_user.getAccessToken());
			
			// When the app is flagged as offline, the offline screen is shown instead of the grid.
			if(AppMelsavo.getInstance().getSinConexion()){
						
			AppMelsavo.getInstance().launchSinConn(contexto);
					
			} else 
				startActivityForResult(mIntent, 7);
	
		} catch (Exception e) {
			
			FirebaseCrashlytics.getInstance().recordException(e);
			Log.e("E: "+e.toString());
		}

	}	
	
	/**
	 * On success the reply is unwrapped three times. The top-level result string holds an object
	 * whose result field holds another object, and the fotos field of that object is the new photo
	 * URL. The URL is stored on the current user and loaded into the avatar, then the next step
	 * opens.
	 */
	@Override
	public void result(Mresponse mResponse) {

		if(mResponse.hasError()){
			Utiles.showInformativeMessage(mResponse.getErrorMessage(), getErrorToastServiceModel());
		} else {
			
			try{
				
				JSONObject mRes=new JSONObject(mResponse.getResult().toString());
			    
				JSONObject ob= new JSONObject(mRes.getString("result"));
			    
			    JSONObject result=new JSONObject(ob.getString("result"));
			    
			    String urlPhotos=result.getString("fotos");

			    Usuario usuario= AppMelsavo.getInstance().getUsuario();
				
				if(usuario != null) {				
					usuario.setPhotoURL(urlPhotos);
				} else {
					Log.e("usuario no valido?");
				}	      
			       	
			       // The placeholder is only set when there is a current user. Any exception here
			       // is swallowed by the catch, and then the flow does not move on to Alta_2_Activity.
			       if (usuario != null) {
			       Glide.with(this).load(urlPhotos)
			        .centerCrop()
			        .placeholder(usuario.getDefaultPhotoResId())
			        .into(avatar);
			       } else {
			       Glide.with(this).load(urlPhotos)
			        .centerCrop()
			        .into(avatar);
			       }
		
			        Intent i = new Intent(contexto, Alta_2_Activity.class);
			        startActivity(i);
			
			} catch (Exception e) {
			}
		}
	
	}
	
	
	/**
	 * Opens a chooser for any openable image content. The pick comes back under
	 * REQUEST_SELECT_PICTURE.
	 */
	public void callGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);

        startActivityForResult(Intent.createChooser(intent, getString(R.string.selecciona)), REQUEST_SELECT_PICTURE);
	}

	
	/**
	 * The permission name comes from PermissionsManager. When it is missing, it is requested with
	 * code 20, and onRequestPermissionsResult opens the gallery once the user grants it.
	 */
	public void requestGallery() {

		boolean hasStoragePermission = (ContextCompat.checkSelfPermission(this, PermissionsManager.getGalleryPermission()) == PackageManager.PERMISSION_GRANTED);
	
		if (hasStoragePermission) {
			callGallery();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{PermissionsManager.getGalleryPermission()}, 20);
		}
		
	}
	
	/**
	 * When permission is missing, it is requested with code 10, and onRequestPermissionsResult
	 * starts the camera once the user grants it.
	 */
	public void requestCamera() {

		boolean hasCameraPermission = (ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
	
		if (hasCameraPermission) {
			callCamera();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 10);
		}
		
	}

	/**
	 * Creates an empty jpg in the shared Pictures directory. The name is mbfrs_ followed by the
	 * yyyyMMdd_HHmmss time stamp and an underscore; createTempFile then adds generated characters
	 * and .jpg, so two calls in the same second still get distinct files.
	 */
	public File createImageFile() throws IOException {
		
		String timeStamp= new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String fileName= "mbfrs_"+timeStamp+'_';
		
        File fileWithinMyDir =Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(fileName, ".jpg", fileWithinMyDir);
	}
	  
	/**
	 * The URI is built through the FileProvider authority packageName plus .provider, which must
	 * match a provider declared for the app. It is kept in fileUri for onActivityResult. Failures
	 * to create the file or to start the camera are only logged.
	 */
	public void callCamera () {

		try {
	
			Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			File photoFile= createImageFile();

			fileUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", photoFile);
			
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			cameraIntent.putExtra("return data", true);
			startActivityForResult(cameraIntent, REQUEST_CAMERA_PICTURE);
		} catch (Exception e  ) {      
			Log.e("Error call camera: "+e.toString());
		}
		
	}
}
