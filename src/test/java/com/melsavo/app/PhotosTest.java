/*
 * Robolectric tests, run with native graphics so bitmaps hold real pixels, that drive
 * MisFotosActivity's uploads, main-photo choice, deletion and Facebook import. Photos are told
 * apart by colour: each upload is a single-colour JPEG, and the grid, the header and profile views
 * are read back through the centre pixel of their loaded bitmaps. device() runs before each test,
 * which then assigns fotos before calling the helpers. upload and returned hand results from child
 * screens back by hand, in the order the screens were started.
 */
package com.melsavo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.melsavo.app.utiles.PermissionsManager;
import com.melsavo.app.vistas.inicio.AppMelsavo;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** My photos, uploaded from the gallery or the camera, made main, deleted, imported from Facebook. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotosTest {
    private AppMelsavo app;
    /**
     * Each test sets fotos before calling upload, grid or returned, since all three read it.
     */
    private MisFotosActivity fotos;

    private MisFotosActivity myPhotos(TestApp.Account a) {
        // Logs the account in and opens its profile through ProfileTest's helper. The tap on
        // misfotos then starts MisFotosActivity.
        PerfilActivity perfil = ProfileTest.myProfile(TestApp.logIn(a));
        perfil.findViewById(R.id.misfotos).performClick();
        return TestApp.next(MisFotosActivity.class);
    }

    /** A picture of one colour, as a file the gallery or the camera gives. */
    private static File picture(File f, int color) throws Exception {
        // The bitmap is filled with one colour and saved as JPEG at quality 90. The compression
        // shifts the colour slightly, which is why near compares loosely.
        Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Taps the upload row, picks gallery (0) or camera (1), gives the picture and lets the crop screen crop it. */
    private void upload(int row, int source, int color) throws Exception {
        fotos.findViewById(row).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Selects the source option by position (0 gallery, 1 camera), then confirms it with the
        // positive button.
        d.getListView().performItemClick(null, source, source);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click start the picker, so the intent is in the
        // started-activity queue.
        shadowOf(Looper.getMainLooper()).idle();
        // The started-activity queue is read in order: first the picker, then the crop screen. Any
        // other start in between would shift the two.
        Intent pick = shadowOf(app).getNextStartedActivity();
        if (source == 0) {
            shadowOf(fotos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(File.createTempFile("pick", ".jpg"), color))));
        } else { // the camera writes into the file it is given
            Bitmap b = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            b.eraseColor(color);
            // The camera gives no data in its result; the app reads the picture from the
            // EXTRA_OUTPUT uri it passed, so the test writes the picture there.
            try (OutputStream out = app.getContentResolver().openOutputStream(pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(fotos).receiveResult(pick, Activity.RESULT_OK, null);
        }
        Intent crop = shadowOf(app).getNextStartedActivity();
        // Setting up UCropActivity with the app's crop intent runs the crop, which finishes with
        // its result.
        UCropActivity c = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        returned(c);
    }

    /** Hands the finished screen's result to my photos, as Android does. */
    private void returned(Activity child) {
        // Fails if the child has not finished, so an unfinished result is never passed on.
        assertTrue(child.isFinishing());
        shadowOf(fotos).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The colour of the centre of the picture the view shows once Glide has loaded it; 0 before. */
    private static int shown(ImageView image) {
        // Decoded JPEGs are opaque, so a loaded picture never reads as 0. The until conditions use
        // 0 to mean "not loaded yet".
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(50, 50) : 0;
    }

    /** The pictures the grid shows, once Glide has loaded them (their centre pixel's colour). */
    private int[] grid() {
        return grid(fotos);
    }

    private static int[] grid(Activity screen) {
        GridView grid = screen.findViewById(R.id.gridview);
        // The layout creates the grid's cells. getChildCount counts only laid-out cells, and 2000
        // pixels of height fits every cell these tests make.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        int[] colors = new int[grid.getChildCount()];
        for (int i = 0; i < colors.length; i++) colors[i] = shown(grid.getChildAt(i).findViewById(R.id.imagen));
        return colors;
    }

    /** Colours equal but for JPEG's rounding. */
    private static boolean near(int a, int b) {
        // Adds the three channel differences and ignores alpha. For example, blue read back as (0,
        // 2, 250) differs by 7, which is under 30.
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
    }

    @Before
    public void device() {
        app = TestApp.start();
        // Granting both permissions up front lets the upload flows reach the picker and the
        // camera.
        shadowOf(app).grantPermissions(PermissionsManager.getGalleryPermission(), Manifest.permission.CAMERA);
        // As on a device: the shared Pictures folder exists, under the external storage root.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Creates the Pictures folder under the new root, since the camera flow writes there.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
    }

    private static void tap(GridView grid) {
        // Taps the first cell, at position 0 with id 0.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
    }

    @Test
    public void uploadsShowInTheGridInTheHeaderAndToOthers() throws Exception {
        fotos = myPhotos(TestApp.newAccount("Nora"));
        // The id is read while Nora is logged in, because app.getUsuario() changes when Bruno logs
        // in later.
        String nora = app.getUsuario().getId();
        upload(R.id.lsubir_2, 0, Color.BLUE); // album, from the gallery
        TestApp.until("the photo in the grid", () -> grid().length == 1 && near(grid()[0], Color.BLUE));
        upload(R.id.lsubir_1, 1, Color.RED); // profile photo, from the camera
        // The camera upload goes through the profile-photo row, so it replaces the header image.
        TestApp.until("the new main photo", () -> near(shown(fotos.findViewById(R.id.image_perfil)), Color.RED));

        TestApp.logIn(TestApp.newAccount("Bruno")).mostrarDetallePersona(nora, 0);
        DetalleActivity profile = TestApp.next(DetalleActivity.class);
        ViewPager photos = profile.findViewById(R.id.flipper);
        // Another member must see both photos. The pager's adapter is null until the profile
        // loads.
        TestApp.until("her photos", () -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
        TestApp.until("both loaded, the main one first", () -> {
            photos.measure(0, 0);
            photos.layout(0, 0, 1000, 1000);
            // The main photo (red) comes first in the pager, and the album photo (blue) second.
            return photos.getChildCount() == 2 && near(shown((ImageView) photos.getChildAt(0)), Color.RED)
                    && near(shown((ImageView) photos.getChildAt(1)), Color.BLUE);
        });
    }

    @Test
    public void anAlbumPhotoBecomesTheMainOne() throws Exception {
        TestApp.Account sara = TestApp.newAccount("Sara");
        fotos = myPhotos(sara);
        upload(R.id.lsubir_2, 0, Color.GREEN);
        TestApp.until("the photo in the grid", () -> grid().length == 1);
        // lelegir_1 opens GaleriaActivity, which lists the album for choosing a main photo.
        fotos.findViewById(R.id.lelegir_1).performClick();
        GaleriaActivity galeria = TestApp.next(GaleriaActivity.class);
        TestApp.until("the gallery", () -> grid(galeria).length == 1 && near(grid(galeria)[0], Color.GREEN));
        tap(galeria.findViewById(R.id.gridview));
        TestApp.until("the choice saved", galeria::isFinishing);
        returned(galeria);
        // The chosen photo becomes the main one and leaves the album grid empty.
        TestApp.until("the main photo", () -> near(shown(fotos.findViewById(R.id.image_perfil)), Color.GREEN) && grid().length == 0);

        // Clearing the session makes the reopened screen load its photos from the server, which
        // proves the choice was stored.
        app.clearSession(); // a restart: the photos come from the server again
        fotos = myPhotos(sara);
        TestApp.until("still the main photo", () -> near(shown(fotos.findViewById(R.id.image_perfil)), Color.GREEN) && grid().length == 0);
    }

    @Test
    public void aDeletedPhotoLeaves() throws Exception {
        TestApp.Account elena = TestApp.newAccount("Elena");
        fotos = myPhotos(elena);
        upload(R.id.lsubir_2, 0, Color.MAGENTA);
        TestApp.until("the photo in the grid", () -> grid().length == 1 && near(grid()[0], Color.MAGENTA));
        tap(fotos.findViewById(R.id.gridview));
        DetalleImagenPerfil zoom = TestApp.next(DetalleImagenPerfil.class);
        TestApp.until("the zoomed photo", () -> near(shown(zoom.findViewById(R.id.iv_photo)), Color.MAGENTA));
        // The delete button sits in the zoom screen's custom action bar. The screen finishes once
        // the deletion is done.
        zoom.getActionBar().getCustomView().findViewById(R.id.leliminar).performClick();
        TestApp.until("deleted", zoom::isFinishing);
        returned(zoom);
        TestApp.until("the empty grid", () -> grid().length == 0);

        app.clearSession();
        fotos = myPhotos(elena);
        // After a reload from the server, the deleted photo does not come back.
        assertEquals(0, grid().length);
    }

    @Test
    public void aFacebookPhotoIsImported() throws Exception {
        fotos = myPhotos(TestApp.newAccount("Lucia"));
        fotos.findViewById(R.id.lfb_2).performClick();
        // Tapping lfb_2 starts Facebook's login. The test answers it by building the result that
        // LoginFragment reads.
        Intent login = shadowOf(app).getNextStartedActivity(); // Facebook's login screen, which cannot answer here
        LoginClient.Request request = login.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The test signs in as a Facebook user the stand-ins know (stubs/server/data/facebook-test-users.tsv).
        AccessToken token = new AccessToken("EAAFBtestLucia01", FacebookSdk.getApplicationId(), "100090000000001",
                request.getPermissions(), null, null, AccessTokenSource.WEB_VIEW, null, null, null);
        shadowOf(fotos).receiveResult(login, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token)));
        // After login the app opens GridActivity with the user's albums, first as covers.
        GridActivity albums = TestApp.next(GridActivity.class);
        TestApp.until("the album's cover", () -> grid(albums).length == 1 && grid(albums)[0] != 0);
        tap(albums.findViewById(R.id.gridview));
        // Tapping the cover shows the album's three photos in the same screen, and the test waits
        // for the second cell to load.
        TestApp.until("the album's photos", () -> grid(albums).length == 3 && grid(albums)[1] != 0);
        GridView photos = albums.findViewById(R.id.gridview);
        // Choosing the second photo finishes the screen with its result, which returned then hands
        // back.
        photos.performItemClick(photos.getChildAt(1), 1, 1);
        returned(albums);
        // Which colour the album's cells show is not checked: under Robolectric two cells may show one picture.
        TestApp.until("the imported photo in my grid", () -> grid().length == 1 && grid()[0] != 0);
        // Nothing else was started, so the albums screen was opened only once.
        assertNull(shadowOf(app).getNextStartedActivity()); // the album screen opened once
    }
}
