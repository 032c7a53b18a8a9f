/*
 * Shows the signed-in user's main profile photo and a grid of their other photos, and lets them
 * replace the main photo or add album photos from the device gallery, the camera, an in-app
 * gallery screen or their Facebook albums. Gallery and camera images go through a UCrop step, and
 * the cropped file is uploaded through MRoute. Server replies come back through result(Mresponse),
 * which updates the shared user held by AppMelsavo and then redraws the profile image and grid.
 * The from and to fields record whether the flow under way targets the profile photo or the album.
 * They must be set before the picker or login screen returns, because the result handlers read
 * them. Results from child screens arrive in onActivityResult, which checks request codes and
 * result codes in a fixed order.
 */
package com.melsavo.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.commonsware.cwac.security.flagsecure.FlagSecureHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.melsavo.app.adaptadores.GridMisFotosAdapter;
import com.melsavo.app.componentes.MGridView;
import com.melsavo.app.componentes.media.CropManagerKt;
import com.melsavo.app.delegates.MDelegate;
import com.melsavo.app.gestores.MRoute;
import com.melsavo.app.gestores.Mresponse;
import com.melsavo.app.modelos.FacebookAlbum;
import com.melsavo.app.modelos.Fotografia;
import com.melsavo.app.modelos.ToastServiceModel;
import com.melsavo.app.modelos.Usuario;
import com.melsavo.app.utiles.Keys;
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

/**
 * Acts as the click listener for the six option rows and the profile image, and as the MDelegate
 * whose result method receives the Mresponse replies handled below.
 */
public class MisFotosActivity extends MyActivityFragment implements View.OnClickListener, MDelegate {


    //-------------------------Constantes-------------------------
    private final static int REQUEST_SELECT_PICTURE = 1;
    /**
     * onActivityResult checks REQUEST_SELECT_PICTURE before anything else. The other request codes
     * used here are literals: 5 for photo detail, 7 for the Facebook album grid, 10 for main-photo
     * detail and 100 for the in-app gallery.
     */
    private final static int REQUEST_CAMERA_PICTURE = 2;
    private final static int MODO_FOTO_PERFIL = 1;
    private final static int MODO_FOTO_GALERIA = 2;


    /**
     * Holds this same activity once onCreate runs. It is passed to MRoute calls and to intents
     * started from lambdas and callbacks.
     */
    private Context contexto;


    //-------------------------Variables globales-----------------
    private GridMisFotosAdapter adapter;
    private ImageView image_perfil;
    /**
     * 1 means the profile photo and 2 means the album, as set in onClick. procesarImagen uploads
     * to the profile only for 1, sends every other value to the album, and then resets the field
     * to -1.
     */
    private int from = -1;
    /**
     * Set to Keys.FOTO_PERFIL or Keys.ALBUM in onClick. procesarAlbum and the Facebook result
     * branch (result code 7) read it to pick the upload target.
     */
    private int to = -1;
    private MGridView grid;
    /**
     * Replaced in onCreate by the user's full list. loadFotografiasOnGrid then swaps it for a
     * filtered copy that holds only the non-main photos.
     */
    private ArrayList<Fotografia> fotografias = new ArrayList<>();
    private Usuario usuario = null;
    private TextView fvalida;

    /**
     * Labels loaded from R.array.tipo_media. In the dialog, index 0 leads to the gallery and index
     * 1 to the camera.
     */
    private CharSequence[] mediaelements;
    private boolean[] mediaselected;
    /**
     * Content URI of the file the camera app writes to. It is set in callCamera and read when
     * REQUEST_CAMERA_PICTURE returns.
     */
    private Uri fileUri;
    /**
     * Together with idf_temporal, this keeps the chosen main photo between the cambiarMainPhoto
     * request and its IMAGES_MAIN_SET reply, because the reply does not repeat them.
     */
    private String url_temporal_main_photo;
    private int idf_temporal;

    //Facebook
    private CallbackManager callbackManager;
    /**
     * Set only after the Graph "me" request succeeds. While token_sesion is still null, a picked
     * Facebook photo just shows a retry toast.
     */
    private LoginResult session_user;
    private AccessToken token_sesion;
    /**
     * Filled in onCreate with the read permissions that callFacebook asks for at login.
     */
    private final List<String> permissions = new ArrayList<>();

    /**
     * Id returned by the latest profile upload. showMainPhoto falls back to it when no photo in
     * the list is marked main, and it stays 0 if nothing was uploaded.
     */
    private int newPhotoId;

    //-----------------------Controles-------------------------
    private LinearLayout lelegir_1, lelegir_2, lfb_1, lfb_2, lsubir_1, lsubir_2;
    /**
     * Set whenever the main photo changes, so that onBackPressed reports result 1001 to the
     * caller.
     */
    private boolean repintar_mainphoto = false;
    /**
     * Request codes for runtime permissions. onRequestPermissionsResult maps them back to
     * callCamera and callGallery.
     */
    private static final int MBF_CAMERA_PERMISSION_CODE = 10;
    private static final int MBF_FILES_PERMISSION_CODE = 20;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below. The user from AppMelsavo must be
        // non-null, because getMainPhoto is called on it directly.
        setContentView(R.layout.activity_mis_fotos);
        createActionBar();
        contexto = this;
        this.image_perfil = (ImageView) findViewById(R.id.image_perfil);
        image_perfil.setOnClickListener(this);
        usuario = AppMelsavo.getInstance().getUsuario();


        Glide
                .with(MisFotosActivity.this)
                .load(usuario.getMainPhoto())
                .centerCrop()
                .placeholder(usuario.getDefaultPhotoResId())
                .into(image_perfil);

        fvalida = (TextView) findViewById(R.id.fvalida);
        // Status -1 shows the pending-review text and -2 shows the invalid-photo text. Any other
        // value leaves fvalida as the layout defines it.
        if (usuario.getPhotoStatus() == -1) {
            fvalida.setVisibility(View.VISIBLE);
            fvalida.setText(getString(R.string.fotopendiente));
        }
        if (usuario.getPhotoStatus() == -2) {
            fvalida.setVisibility(View.VISIBLE);
            fvalida.setText(getString(R.string.fotonovalida));

        }
        grid = (MGridView) findViewById(R.id.gridview);
        // Tapping a grid photo opens its detail screen with request code 5. When AppMelsavo
        // reports no connection, the no-connection screen opens instead.
        grid.setOnItemClickListener((adapterView, view, position, id) -> {
            Fotografia fiAux = (Fotografia) grid.getAdapter().getItem(position);
            if (!fiAux.equals("nophoto")) {
                Intent i = new Intent(MisFotosActivity.this, DetalleImagenPerfil.class);
                i.putExtra("titulo", usuario.getAlias() + ", " + usuario.getEdad());
                i.putExtra("url", fiAux.getUrl());
                i.putExtra("id_imagen", fiAux.getId());
                i.putExtra("main_photo", fiAux.getMain());
                i.putExtra("perfil", true);
                if (AppMelsavo.getInstance().getSinConexion()) {
                    AppMelsavo.getInstance().launchSinConn(contexto);
                } else {
                    startActivityForResult(i, 5);
                }
            }
        });
        adapter = new GridMisFotosAdapter(contexto, this.fotografias);
        grid.setAdapter(adapter);

        this.lelegir_1 = (LinearLayout) findViewById(R.id.lelegir_1);
        this.lelegir_2 = (LinearLayout) findViewById(R.id.lelegir_2);
        this.lfb_1 = (LinearLayout) findViewById(R.id.lfb_1);
        this.lfb_2 = (LinearLayout) findViewById(R.id.lfb_2);
        this.lsubir_1 = (LinearLayout) findViewById(R.id.lsubir_1);
        this.lsubir_2 = (LinearLayout) findViewById(R.id.lsubir_2);


        this.lelegir_1.setOnClickListener(this);
        this.lelegir_2.setOnClickListener(this);
        this.lfb_1.setOnClickListener(this);
        this.lfb_2.setOnClickListener(this);
        this.lsubir_1.setOnClickListener(this);
        this.lsubir_2.setOnClickListener(this);
        // Takes the user's photos only after the adapter exists, because loadFotografiasOnGrid
        // clears and refills that adapter.
        this.fotografias = usuario.getFotografias();


        // The main photo is filtered out here, since it is shown separately in image_perfil.
        loadFotografiasOnGrid();//cargamos las imagenes de la galería modo adicional

        //---Facebook
        permissions.add("email");
        permissions.add("user_photos");

        mediaelements = this.getResources().getStringArray(R.array.tipo_media);
        // A fresh array sized to match the labels. showDialogMedia reallocates it each time the
        // dialog opens.
        mediaselected = new boolean[mediaelements.length];
        AppMelsavo.getInstance()
                .notifyGAScreen("MIS_FOTOS");

        // Facebook
        this.callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onBackPressed() {
        // Without a main-photo change, no result is set, so the caller gets the default result.
        if (repintar_mainphoto)
            setResult(1001);
        finish();
    }

    /**
     * Replaces the default action bar title with a custom view holding a title, a subtitle and a
     * back row.
     */
    public void createActionBar() {

        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);

        View mCustomView = mInflater.inflate(R.layout.custom_activity_mis_fotos, null);
        TextView mTitleTextView = (TextView) mCustomView.findViewById(R.id.titulo);
        mTitleTextView.setText(this.getResources().getString(R.string.titulo_misfotos));
        TextView subtitulo = (TextView) mCustomView.findViewById(R.id.subtitulo);
        subtitulo.setText(this.getResources().getString(R.string.subtitulo_misfotos));

        LinearLayout latras = (LinearLayout) mCustomView.findViewById(R.id.latras);
        // The back row goes through onBackPressed so that the 1001 result is still set when the
        // main photo changed.
        latras.setOnClickListener(v -> onBackPressed());

        getActionBar().setCustomView(mCustomView);
        getActionBar().setDisplayShowCustomEnabled(true);
    }

    /**
     * Updates only the on-screen grid. Callers add the same photo to the AppMelsavo user
     * themselves.
     */
    public void addImagen(Fotografia nuevaFoto) {
        adapter.add(nuevaFoto);
        adapter.notifyDataSetChanged();
    }

    /**
     * The reply is nested: the outer object's "result" string parses to an object whose own
     * "result" string holds "id" and "fotos". For example, an inner {"id":42,"fotos":url} sets
     * newPhotoId to 42 and loads url into image_perfil. Any missing key throws, and the exception
     * is recorded and logged with the screen unchanged.
     */
    public void procesarPhoto(String json) {
        try {
            JSONObject error = new JSONObject(json);
            JSONObject jsonObject2 = new JSONObject(error.getString("result"));
            JSONObject jsonObject3 = new JSONObject(jsonObject2.getString("result"));

            String urlPhoto = jsonObject3.getString("fotos");

            newPhotoId = jsonObject3.getInt("id");
            // Updates the shared user first so that other screens and later reloads see the new
            // main photo.
            AppMelsavo.getInstance().setMainPhotoOnFotografias(newPhotoId);
            AppMelsavo.getInstance().setMainImagen(urlPhoto, newPhotoId);

            // Hides the pending or invalid notice, since a new photo replaced the one it referred
            // to.
            repintar_mainphoto = true;
            fvalida.setVisibility(View.GONE);

            Glide
                    .with(MisFotosActivity.this)
                    .load(urlPhoto)
                    .centerCrop()
                    .placeholder(usuario.getDefaultPhotoResId())
                    .into(image_perfil);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS conversaciones: " + e.toString());
        }


    }

    /**
     * Uses the same doubly nested "result" layout as procesarPhoto. The to field decides the
     * target; when it is neither FOTO_PERFIL nor ALBUM, nothing happens.
     */
    public void procesarAlbum(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject jsonObject2 = new JSONObject(jsonObject.getString("result"));
            JSONObject jsonObject3 = new JSONObject(jsonObject2.getString("result"));

            if (to == Keys.FOTO_PERFIL) {
                // In this profile branch, only the shared user and newPhotoId change; image_perfil
                // and repintar_mainphoto are left as they are.
                AppMelsavo.getInstance().setMainImagen(jsonObject3.getString("fotos"), jsonObject3.getInt("id"));
                AppMelsavo.getInstance().setMainPhotoOnFotografias(jsonObject3.getInt("id"));
                newPhotoId = jsonObject3.getInt("id");
            } else if (to == Keys.ALBUM) {
                // In this album branch, the new photo is marked valid and added both to the grid
                // and to the shared user.
                Fotografia nuevaFoto = new Fotografia();
                nuevaFoto.setId(jsonObject3.getInt("id"));
                nuevaFoto.setUrl(jsonObject3.getString("fotos"));
                nuevaFoto.setValida(1);
                addImagen(nuevaFoto);
                AppMelsavo.getInstance().addFotografia(nuevaFoto);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("PROCESS conversaciones: " + e.toString());
        }
    }

    @Override
    public void result(Mresponse mresponse) {
        JSONObject error;
        JSONObject jsonObject2;
        JSONObject jsonObject3;
        if (!mresponse.hasError()) {
            if (mresponse.getOperation().equals(Keys.UPLOADPHOTO)) {
                procesarPhoto(mresponse.getResult().toString());
            } else if (mresponse.getOperation().equals(Keys.UPLOADPHOTOALBUM)) {
                procesarAlbum(mresponse.getResult().toString());
            } else if (mresponse.getOperation().equals(Keys.IMAGES_MAIN_SET)) {
                // The reply carries no photo data, so the id and URL saved by cambiarMainPhoto are
                // applied here.
                AppMelsavo.getInstance().setMainImagen(url_temporal_main_photo, idf_temporal);
                AppMelsavo.getInstance().setMainPhotoOnFotografias(idf_temporal);
                fvalida.setVisibility(View.GONE);


                // The reply can arrive after the screen was closed, and Glide rejects a destroyed
                // activity.
                if (!isDestroyed()) {
                    Glide
                            .with(MisFotosActivity.this)
                            .load(url_temporal_main_photo)
                            .centerCrop()
                            .placeholder(usuario.getDefaultPhotoResId())
                            .into(image_perfil);
                }

                repintar_mainphoto = true;

                // Rereads the list from the shared user and filters it again, so that the grid
                // matches the updated main flags.
                fotografias = AppMelsavo.getInstance().getUsuario().getFotografias();
                loadFotografiasOnGrid();
            } else if (mresponse.getOperation().equals(Keys.UPLOADPHOTOFB)) {
                try {
                    error = new JSONObject(mresponse.getResult().toString());
                    jsonObject2 = new JSONObject(error.getString("result"));
                    jsonObject3 = new JSONObject(jsonObject2.getString("result"));

                    int idFoto = jsonObject3.getInt("id");
                    String urlFoto = jsonObject3.getString("fotos");

                    AppMelsavo.getInstance().getUsuario().setPhotoURL(urlFoto);
                    Fotografia nuevaFoto = new Fotografia();
                    nuevaFoto.setId(idFoto);
                    nuevaFoto.setUrl(urlFoto);
                    nuevaFoto.setValida(1);
                    addImagen(nuevaFoto);

                    AppMelsavo.getInstance().addFotografia(nuevaFoto);

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Utiles.showInformativeMessage("Error", getErrorToastServiceModel());
                }
            } else if (mresponse.getOperation().equals(Keys.UPLOADMAINPHOTOFB)) {
                try {
                    error = new JSONObject(mresponse.getResult().toString());
                    jsonObject2 = new JSONObject(error.getString("result"));
                    jsonObject3 = new JSONObject(jsonObject2.getString("result"));
                    int idFotoMain = jsonObject3.getInt("id");
                    String urlFotoMain = jsonObject3.getString("fotos");

                    AppMelsavo.getInstance().getUsuario().setPhotoURL(urlFotoMain);

                    repintar_mainphoto = true;
                    AppMelsavo.getInstance().setMainImagen(urlFotoMain, idFotoMain);
                    AppMelsavo.getInstance().setMainPhotoOnFotografias(idFotoMain);
                    fvalida.setVisibility(View.GONE);

                    Glide
                            .with(MisFotosActivity.this)
                            .load(urlFotoMain)
                            .centerCrop()
                            .placeholder(usuario.getDefaultPhotoResId())
                            .into(image_perfil);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    Utiles.showInformativeMessage("Error", getErrorToastServiceModel());
                }
            } else if (mresponse.getOperation().equals(Keys.GENERIC_URL)) {
                procesarThumbor(mresponse.getService(), mresponse.getIdentificador());
            }

        } else if (!mresponse.getOperation().equals(Keys.LINK_FACEBOOK)) {
            Utiles.showInformativeMessage(mresponse.getErrorMessage(), getErrorToastServiceModel());
        }
    }

    /**
     * The service JSON holds a "thumbor" object whose "source" object gives "width", "height" and
     * "url". A new image URL is built from these, and the stored photo with this identificador is
     * updated.
     */
    public void procesarThumbor(String service, int identificador) {

        Fotografia nuevaFoto = AppMelsavo.getInstance().getFotografia(identificador);

        try {
            JSONObject jsonObject2 = new JSONObject(service);
            JSONObject jsonObject3 = new JSONObject(jsonObject2.getString("thumbor"));
            JSONObject jsonObject4 = new JSONObject(jsonObject3.getString("source"));

            int source_width = jsonObject4.getInt("width");
            int source_height = jsonObject4.getInt("height");
            DisplayMetrics displaymetrics = this.getResources().getDisplayMetrics();
            int height = source_height;
            int width = source_width;
            // The width is clamped to the screen width only when the source is wider than the
            // screen. Otherwise the source dimensions pass through unchanged.
            if (displaymetrics.widthPixels < width) {
                int diff = displaymetrics.widthPixels / width;
                height = source_height * diff;
                width = displaymetrics.widthPixels;
            }


            String nuevaurl = Utiles.generaFromCleanImagen("https://sti.mfstat.net/" + jsonObject4.getString("url"), jsonObject4.getString("url"), width, height);

            nuevaFoto = AppMelsavo.getInstance().updateFotografia(identificador, nuevaurl);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Procesar THUMBOR Error: " + e.toString());
        }

        // Runs even if parsing failed, and in that case it adds the photo as it was fetched from
        // AppMelsavo before the try.
        addImagen(nuevaFoto);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == MBF_CAMERA_PERMISSION_CODE) {
            // Both results must be granted when two come back. Otherwise only the first is
            // checked, which matches the single permission that requestCamera and requestGallery
            // ask for.
            if (grantResults.length == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    callCamera();
                } else {
                    Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
                }
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callCamera();
                } else {
                    Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
                }
            }
        } else if (requestCode == MBF_FILES_PERMISSION_CODE) {
            if (grantResults.length == 2) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    callGallery();
                } else {
                    Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
                }
            } else {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callGallery();
                } else {
                    Utiles.showInformativeMessage(getString(R.string.error_permisos), getErrorToastServiceModel());
                }
            }
        }
    }

    /**
     * Opens a single-choice dialog to choose between the gallery and the camera. Pressing OK with
     * nothing chosen does nothing.
     */
    public void showDialogMedia() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.selecciona_de));

        // Resetting the selection on each open keeps a choice from an earlier dialog from carrying
        // over.
        mediaselected = new boolean[mediaelements.length];
        //---El builder y el listener
        builder.setPositiveButton("OK", (dialog, which) -> {
            if (mediaselected[0]) {
                requestGallery();
            } else if (mediaselected[1]) {
                requestCamera();
            }

        });
        // Each tap clears the earlier choice, so only the last selected item is marked.
        builder.setSingleChoiceItems(mediaelements, -1, (dialog, which) -> {
            mediaselected = new boolean[mediaelements.length];
            mediaselected[which] = true;
        });
        builder.show();
    }

    /**
     * The chooser's result returns with REQUEST_SELECT_PICTURE, and onActivityResult then sends
     * the picked URI to the crop screen.
     */
    public void callGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.selecciona)), REQUEST_SELECT_PICTURE);
    }

    /**
     * When the permission is not yet granted, the system prompt's answer arrives in
     * onRequestPermissionsResult with MBF_FILES_PERMISSION_CODE, and the gallery opens from there.
     */
    public void requestGallery() {
        boolean granted = (ContextCompat.checkSelfPermission(this, PermissionsManager.getGalleryPermission()) == PackageManager.PERMISSION_GRANTED);
        if (granted) {
            callGallery();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{PermissionsManager.getGalleryPermission()}, MBF_FILES_PERMISSION_CODE);
        }
    }

    /**
     * Follows the same pattern as requestGallery, with MBF_CAMERA_PERMISSION_CODE leading back to
     * callCamera.
     */
    public void requestCamera() {
        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (granted) {
            callCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MBF_CAMERA_PERMISSION_CODE);
        }
    }

    /**
     * createTempFile adds a unique part between the prefix and ".jpg", so two captures within the
     * same second still get different files. The timestamp uses the yyyyMMdd_HHmmss pattern.
     */
    public File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "mbfrs_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * The camera app writes the full image to fileUri. The authority must be the package name plus
     * ".provider", matching a FileProvider declared for this app. A failure is only logged, and no
     * picker opens.
     */
    public void callCamera() {
        try {
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File photo = createImageFile();
            fileUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", photo);
            i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            i.putExtra("return data", true);
            startActivityForResult(i, REQUEST_CAMERA_PICTURE);
        } catch (Exception e) {
            Log.e("Error call camera: " + e.toString());
        }
    }

    /**
     * The in-app gallery returns id_fotografia and url_fotografia under request code 100, and
     * onActivityResult turns them into a main-photo change.
     */
    public void showGaleria() {
        Intent j = new Intent(MisFotosActivity.this, GaleriaActivity.class);
        startActivityForResult(j, 100);
    }

    /**
     * Rows ending in 1 set from to the profile target and rows ending in 2 set it to the album.
     * from can be set after the picker starts, because its result arrives asynchronously.
     */
    @Override
    public void onClick(View v) {
        if (v == this.lelegir_1) {
            showGaleria();
            this.from = 1;
        } else if (v == this.lfb_1) {
            this.from = 1;
            to = Keys.FOTO_PERFIL;
            callFacebook();

        } else if (v == this.lsubir_1) {
            this.from = 1;
            showDialogMedia();
        } else if (v == this.lsubir_2) {
            this.from = 2;
            to = Keys.ALBUM;
            showDialogMedia();
        } else if (v == this.lfb_2) {
            this.from = 2;
            to = Keys.ALBUM;
            callFacebook();
        } else if (v == this.lelegir_2) {
            this.from = 2;
            showGaleria();
        } else if (v == this.image_perfil) {
            showMainPhoto();
        }
    }

    /**
     * Starts a Facebook login. On success, a Graph "me" request confirms the token, the session is
     * stored, the token is sent to the server to link the account, and the user's albums are
     * loaded. Each call registers the callback again on the shared callbackManager.
     */
    public void callFacebook() {

        LoginManager.getInstance().logInWithReadPermissions(this, this.permissions);
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest graphRequest = GraphRequest.newMeRequest(loginResult.getAccessToken(), (object, response) -> {

                    if (response.getError() != null) {
                        Utiles.showInformativeMessage(MisFotosActivity.this.getResources().getString(R.string.error_acceso_fb), getErrorToastServiceModel());
                    } else {
                        try {
                            session_user = loginResult;
                            token_sesion = session_user.getAccessToken();
                            Map<String, String> params = new HashMap<>();
                            params.put("token", session_user.getAccessToken().getToken().toString());
                            MRoute.call_link_facebook(MisFotosActivity.this.contexto, params);
                            // Runs only after token_sesion is set, because loadAlbum sends its
                            // request with that token.
                            loadAlbum(session_user.getAccessToken().getUserId().toString());
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            Log.e("Error al procesar el json de FB");
                            e.printStackTrace();
                        }
                    }
                });


                graphRequest.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.e("facebook login canceled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("dd", "facebook login failed error");
            }
        });

    }

    /**
     * Asks the Graph API for the user's albums with the id, picture and name fields, and passes
     * the raw JSON reply to procesarAlbums.
     */
    public void loadAlbum(String s) {

        Bundle params = new Bundle();
        params.putString("fields", "id, picture, name");
        GraphRequest graphRequest = new GraphRequest(token_sesion, "/" + s + "/albums", params, HttpMethod.GET, response -> procesarAlbums(response.getRawResponse()));
        graphRequest.executeAsync();
    }

    /**
     * Reads the reply's "data" array into FacebookAlbum objects and opens GridActivity with them
     * and the access token under request code 7. An empty array still opens the grid, with an
     * empty list.
     */
    public void procesarAlbums(String json) {
        try {
            JSONObject jsonObjeto = new JSONObject(json);
            String data = jsonObjeto.getString("data");
            ArrayList<FacebookAlbum> albums = new ArrayList<>();
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonAlbum = array.getJSONObject(i);
                FacebookAlbum fa = new FacebookAlbum();
                // A missing id throws here, outside the inner try, so it aborts the whole list and
                // shows the no-Facebook-images message.
                fa.setId(jsonAlbum.getString("id"));
                try {

                    // A missing cover or name only leaves that field unset, while an error inside
                    // this block drops just that album.
                    if (jsonAlbum.has("picture")) {
                        JSONObject jsonPicture = jsonAlbum.getJSONObject("picture");
                        JSONObject jsonData = jsonPicture.getJSONObject("data");
                        fa.setCover(jsonData.getString("url"));
                    }

                    if (jsonAlbum.has("name")) {
                        fa.setName(jsonAlbum.getString("name"));
                    }

                    fa.setGrupo(1);
                    albums.add(fa);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }


            Intent i = new Intent(contexto, GridActivity.class);
            i.putParcelableArrayListExtra("albums", albums);
            i.putExtra("access_token", session_user.getAccessToken().getToken());
            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                startActivityForResult(i, 7);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("E: " + e.toString());
            Utiles.showInformativeMessage(getString(R.string.no_imagenes_fb), getErrorToastServiceModel());
        }
    }

    /**
     * Uses the first photo marked main in a freshly read user. When none is marked, it opens the
     * user's photo URL together with newPhotoId instead. Both paths use request code 10, which
     * onActivityResult does not forward to Facebook.
     */
    public void showMainPhoto() {
        usuario = AppMelsavo.getInstance().getUsuario();
        boolean tienePhoto = false;

        for (int i = 0; i < usuario.getFotografias().size(); i++) {
            Fotografia finfo = usuario.getFotografias().get(i);
            if (finfo.getMain() == 1) {
                Intent j = new Intent(MisFotosActivity.this, DetalleImagenPerfil.class);
                j.putExtra("url", finfo.getUrl());
                j.putExtra("perfil", true);
                j.putExtra("id_imagen", finfo.getId());
                j.putExtra("main_photo", 1);
                j.putExtra("titulo", usuario.getAlias() + ", " + usuario.getEdad());
                if (AppMelsavo.getInstance().getSinConexion()) {
                    AppMelsavo.getInstance().launchSinConn(contexto);
                } else {
                    startActivityForResult(j, 10);
                }
                tienePhoto = true;
                break;
            }
        }

        if (!tienePhoto) {//No tiene la foto main en la galeria
            Intent j = new Intent(MisFotosActivity.this, DetalleImagenPerfil.class);
            j.putExtra("url", AppMelsavo.getInstance().getUsuario().getPhoto());
            j.putExtra("perfil", true);

            j.putExtra("id_imagen", this.newPhotoId);
            j.putExtra("main_photo", 1);
            j.putExtra("titulo", usuario.getAlias() + ", " + usuario.getEdad());

            if (AppMelsavo.getInstance().getSinConexion()) {
                AppMelsavo.getInstance().launchSinConn(contexto);
            } else {
                startActivityForResult(j, 10);
            }
        }
    }

    /**
     * Sends the cropped file to the profile endpoint when from is 1 and to the album endpoint
     * otherwise. The upload reply comes back to result.
     */
    public void procesarImagen(Uri uri) {
        try {
            // getPath works here because the UCrop output URI points to a local file.
            File file = new File(uri.getPath());
            if (from == 1) {
                try {
                    MRoute.call_send_image_profile(MisFotosActivity.this, file);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                try {
                    MRoute.call_send_image_album(MisFotosActivity.this, file);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);

                }
            }
            // Resetting from makes a later crop that no button started go to the album branch
            // rather than reuse an old choice.
            this.from = -1;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Error al procesar la imagen.: " + e.toString());
        }
    }

    /**
     * Data is null when the crop screen was left without a result, and nothing happens then. A
     * result with no output URI shows an error toast.
     */
    private void handleCropResult(Intent data) {
        if (data != null) {
            final Uri resultUri = UCrop.getOutput(data);
            if (resultUri != null) {
                procesarImagen(resultUri);
            } else {
                FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.error_compra), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 1, 2 and UCrop.REQUEST_CROP are checked first. After them, result codes 5,
        // 6 and 7 are matched whatever screen sent them, then request code 100. Anything else
        // except request 10 goes to the Facebook callback manager.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SELECT_PICTURE) {
            try {
                Uri uri = data.getData();
                if (uri != null) {
                    CropManagerKt.startCropActivity(this, uri);
                } else {
                    Log.e("ERROR");
                }
            } catch (Exception e) {
            }
        } else {
            try {
                if (requestCode == REQUEST_CAMERA_PICTURE) {
                    // A cancelled capture returns a code other than RESULT_OK, so the crop screen
                    // is skipped and nothing is uploaded.
                    if (resultCode == RESULT_OK && fileUri != null) {
                        try {
                            CropManagerKt.startCropActivity(this, fileUri);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else if (requestCode == UCrop.REQUEST_CROP) {
                    handleCropResult(data);
                } else if (resultCode == 5) {
                    adapter.clear();
                    this.usuario = AppMelsavo.getInstance().getUsuario();
                    fotografias = this.usuario.getFotografias();
                    loadFotografiasOnGrid();
                } else if (resultCode == 6) {
                    this.usuario = AppMelsavo.getInstance().getUsuario();
                    fvalida.setVisibility(View.GONE);

                    Glide
                            .with(MisFotosActivity.this)
                            .load(this.usuario.getMainPhoto())
                            .centerCrop()
                            .placeholder(usuario.getDefaultPhotoResId())
                            .into(image_perfil);

                    fotografias = this.usuario.getFotografias();
                    loadFotografiasOnGrid();
                } else if (resultCode == 7) { //cuando se selecciona foto de facebook
                    data.getStringExtra("URL_IMAGEN_FACEBOOK");
                    String[] resp = new String[1];
                    resp[0] = data.getStringExtra("ID_IMAGEN_FACEBOOK");
                    // Wraps the single chosen Facebook photo id in the structure that the upload
                    // call expects. to then selects the album upload or the main-photo upload.
                    HashMap<Integer, String> fotosFacebook = Utiles.createEstructuraString(resp);
                    Map<String, Object> params = new HashMap<>();

                    if (token_sesion != null) {
                        params.put("photoid", fotosFacebook);
                        params.put("token", token_sesion.getToken());
                        if (to == Keys.ALBUM) {
                            MRoute.call_send_photo_facebook(contexto, params);
                        } else {
                            MRoute.call_send_main_photo_facebook(contexto, params);
                        }
                    } else {
                        FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.reintentar), Toast.LENGTH_LONG).show();
                    }
                } else if (requestCode == 100) { //seleccionar img de la galeria
                    if (data != null) {
                        repintar_mainphoto = true;
                        // Defaults to id 0 when the gallery screen returns no id.
                        int id_imagen = data.getIntExtra("id_fotografia", 0);
                        String url_imagen = data.getStringExtra("url_fotografia");
                        cambiarMainPhoto(id_imagen, url_imagen);
                    }
                } else if (requestCode != 10) {
                    callbackManager.onActivityResult(requestCode, resultCode, data);//por si acaso
                }
            } catch (Exception e) {
                FlagSecureHelper.makeSecureToast(getApplicationContext(), getString(R.string.reintentar), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Keeps only the photos whose main flag is 0. For example, four photos with one marked main
     * show three tiles. Storing the filtered list back in fotografias makes running this again
     * give the same result.
     */
    private void loadFotografiasOnGrid() {
        ArrayList<Fotografia> fotografiasTemp = new ArrayList<>();
        for (int i = 0; i < fotografias.size(); i++) {
            if (fotografias.get(i).getMain() == 0) {//si no es main photo
                fotografiasTemp.add(fotografias.get(i));
            }
        }
        adapter.clear();
        fotografias = fotografiasTemp;
        adapter.addAll(fotografiasTemp);
        adapter.notifyDataSetChanged();
    }

    /**
     * Saves the id and URL before the request so that the IMAGES_MAIN_SET branch of result can
     * apply them once the server confirms.
     */
    public void cambiarMainPhoto(int id_imagen, String url_imagen) {
        this.url_temporal_main_photo = url_imagen;
        this.idf_temporal = id_imagen;
        Map<String, Object> params = new HashMap<>();
        params.put("id_fotografia", id_imagen);
        MRoute.call_send_main_photo(contexto, params);

    }


    /**
     * Builds a fresh error-styled toast model on each call, inflated against this layout's
     * toast_layout_root.
     */
    private ToastServiceModel getErrorToastServiceModel() {
        ToastServiceModel toastModel = new ToastServiceModel(getApplicationContext(), getLayoutInflater(),
                findViewById(R.id.toast_layout_root));
        toastModel.setIsErrorMessage(true);

        return toastModel;
    }

}
