/*
 * Robolectric tests of the profile screen opened from MainActivity's head image, covering the head
 * picture, the sex radio buttons and the editable preference details. Where it applies, each
 * change is checked on the profile screen, on the server (read back through getAccount or the head
 * URL) and in MainActivity's drawer or map. The helpers choose and uploadedHead drive the head's
 * menu dialog and wait for the upload toast, and takePhoto writes the photo a camera app would.
 * The helper edit clicks a preference row and confirms its dialog. Every test starts from the
 * MainActivity and UserActivity built in setUp.
 */
package com.talnoto.laibao.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.talnoto.laibao.App;
import com.talnoto.laibao.MediaStoreStandIn;
import com.talnoto.laibao.R;
import com.talnoto.laibao.TestSupport;
import com.talnoto.laibao.entity.MediaEntity;
import com.talnoto.laibao.entity.UserEntity;
import com.talnoto.laibao.manager.UserManager;
import com.talnoto.laibao.net.ServiceBuilder;
import com.talnoto.laibao.ui.main.MainActivity;
import com.talnoto.laibao.util.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserActivityTest {
    private MainActivity main;
    /**
     * Kept alongside user so a test can drive the lifecycle, as pause().resume() does in
     * eachDetailIsPostedUnderItsOwnKey.
     */
    private ActivityController<UserActivity> userScreen;
    private UserActivity user;

    @Before
    public void setUp() {
        MediaStoreStandIn.install();
        // the user has let the map locate them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class, TestSupport.logInNewUser()).setup().get();
        main.findViewById(R.id.img_head).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        userScreen = Robolectric.buildActivity(UserActivity.class, profile).setup();
        user = userScreen.get();
        // Runs the main looper's pending tasks, so work posted while the screens were set up
        // finishes before a test starts.
        ShadowLooper.idleMainLooper();
    }

    private static Bitmap green(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GREEN);
        return b;
    }

    private static UserEntity account() {
        // Fetches the logged-in account from the server with a blocking call, so tests see what
        // was actually posted rather than the app's cached UserEntity. The guid is made a string
        // by appending "".
        String rows = ServiceBuilder.getService().getAccount(UserManager.getInstance().getLoginEntity().getGuid() + "").blockingFirst();
        // The service answers with a JSON array of rows, and the first row is taken as the
        // account.
        return App.get().getGson().fromJson(rows, UserEntity[].class)[0];
    }

    /** The head's menu entry; answers the intent it starts. */
    private Intent choose(int which) {
        ShadowToast.reset();
        user.findViewById(R.id.img_head).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        // This is null if the choice started no activity.
        return shadowOf(user).getNextStartedActivity();
    }

    /** Waits for the upload's toast; answers the shown head and the one the file server serves. */
    private Bitmap[] uploadedHead() throws Exception {
        TestSupport.waitForToast("头像已上传");
        // Reads the head now shown on the profile screen as a bitmap; this throws
        // ClassCastException if the drawable is not a BitmapDrawable.
        Bitmap shown = ((BitmapDrawable) ((ImageView) user.findViewById(R.id.img_head)).getDrawable()).getBitmap();
        // Downloads the head the server stores for this account, so its size can be compared with
        // the one shown.
        try (InputStream in = new URL(FileUtil.makeHeadUrl(UserManager.getInstance().getLoginEntity().getGuid() + "")).openStream()) {
            return new Bitmap[]{shown, BitmapFactory.decodeStream(in)};
        }
    }

    /** The camera app writes the 600 x 300 photo into the file it was handed. */
    private void takePhoto(Intent capture) throws Exception {
        // The capture intent's EXTRA_OUTPUT Uri names the file the app expects; writing a JPEG
        // there is what a camera app does before it returns.
        try (OutputStream out = user.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            green(600, 300).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static ImageView myMarker(ViewGroup map) {
        for (int i = 0; i < map.getChildCount(); i++) {
            // A marker view carries its Marker in its tag, and the marker's object is the entity
            // the app attached when it placed the marker.
            Object o = map.getChildAt(i).getTag() instanceof Marker ? ((Marker) map.getChildAt(i).getTag()).getObject() : null;
            // Matches on the owning account by comparing getAccountID with the login guid, so
            // media belonging to other accounts are skipped.
            if (o instanceof MediaEntity && ((MediaEntity) o).getAccountID() == UserManager.getInstance().getLoginEntity().getGuid()) {
                return (ImageView) map.getChildAt(i);
            }
        }
        return null;
    }

    /** The green 150 x 75 head. */
    private static void waitForHead(final ImageView head) {
        // Polls until the head has height 75, the height a 600 x 300 photo gets when scaled to 150
        // wide (300 * 150 / 600 = 75).
        TestSupport.waitFor(() -> head.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) head.getDrawable()).getBitmap().getHeight() == 75);
        // Samples the centre pixel (75, 37) and requires strong green with little red, so any
        // image other than the green photo fails.
        int px = ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(75, 37);
        assertTrue(Color.green(px) > 200 && Color.red(px) < 60);
    }

    /**
     * Opens the drawer without animation, so its views can be read straight away.
     */
    private void openDrawer() {
        ((DrawerLayout) main.findViewById(R.id.drawerlayout)).openDrawer(GravityCompat.START, false);
    }

    @Test
    public void aNewHeadFromTheGalleryOrTheCameraIsShownUploadedAndInTheDrawer() throws Exception {
        Intent pick = choose(0);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        // the gallery writes the square crop it was asked for
        MediaStoreStandIn.writeJpeg(green(300, 300), new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // Delivers RESULT_OK for the pick. The 300 x 300 crop must become a 150 x 150 head, both
        // on screen and on the server, as the loop checks.
        shadowOf(user).receiveResult(pick, Activity.RESULT_OK, new Intent());
        for (Bitmap b : uploadedHead()) {
            assertEquals(150, b.getWidth());
            assertEquals(150, b.getHeight());
        }

        // The 600 x 300 photo keeps its shape: the width is set to 150 and the height becomes 300
        // * 150 / 600 = 75.
        Intent capture = choose(1);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        takePhoto(capture);
        // The result Intent is null here, so the app must read the photo from the file it passed
        // in EXTRA_OUTPUT.
        shadowOf(user).receiveResult(capture, Activity.RESULT_OK, null);
        for (Bitmap b : uploadedHead()) {
            assertEquals(150, b.getWidth());
            assertEquals(75, b.getHeight());
        }
        // a camera app that hands back an empty Intent has also written the file
        capture = choose(1);
        takePhoto(capture);
        shadowOf(user).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Only the server's copy, at index 1, is checked here.
        assertEquals(75, uploadedHead()[1].getHeight());

        // the profile opened again loads it, and so does the drawer
        main.findViewById(R.id.img_head).performClick();
        // This is a new UserActivity instance, so the head it shows must be loaded again for the
        // new view.
        waitForHead(Robolectric.buildActivity(UserActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()
                .findViewById(R.id.img_head));
        openDrawer();
        waitForHead(main.findViewById(R.id.img_head));

        // the user's media placed on the map shows the head as its marker
        Map<String, Object> media = new HashMap<>();
        media.put("sname", "我的脸书");
        media.put("status", 1);
        media.put("latitude", 39.9);
        media.put("longitude", 116.4);
        // Creates a media entry for the logged-in account at the given coordinates through the
        // service, blocking until the server answers.
        ServiceBuilder.getService().newMedia(media).blockingFirst();
        ((TabLayout) main.findViewById(R.id.tablayout)).getTabAt(1).select();
        final ViewGroup map = main.findViewById(R.id.mapview);
        // Polls until the map has drawn a marker view for this account's media.
        TestSupport.waitFor(() -> myMarker(map) != null);
        // Pixel (20, 10) of the marker image must be green, which shows the head is drawn at
        // marker size.
        int px = ((BitmapDrawable) myMarker(map).getDrawable()).getBitmap().getPixel(20, 10);
        assertTrue(Color.green(px) > 200 && Color.red(px) < 60);
    }

    @Test
    public void aCameraThumbnailIsResizedTo150PxWideKeepingItsShape() throws Exception {
        // the thumbnail a camera app hands back in the "data" extra: wider, then narrower than 150
        int[][] cases = {{300, 200, 100}, {100, 100, 150}};
        // Each case is {width, height, expected height}. A 300 x 200 thumbnail scales by 150/300
        // to 150 x 100, and a 100 x 100 thumbnail is scaled up to 150 x 150.
        for (int[] c : cases) {
            Intent capture = choose(1);
            // No file is written here, so the head can only come from the bitmap in the "data"
            // extra.
            shadowOf(user).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", green(c[0], c[1])));
            for (Bitmap b : uploadedHead()) {
                assertEquals(150, b.getWidth());
                assertEquals(c[2], b.getHeight());
            }
        }
    }

    @Test
    public void maleOrFemaleIsPostedAndShownInTheDrawer() {
        // A new user starts as female, which must hold before the switch to male is tested.
        assertTrue(((RadioButton) user.findViewById(R.id.female)).isChecked());
        user.findViewById(R.id.male).performClick();
        // isSex() is true for male here: the male click waits for true and the female click waits
        // for false.
        TestSupport.waitFor(() -> account().isSex());
        openDrawer();
        ImageView sex = main.findViewById(R.id.sex);
        // Compares constant states rather than Drawables, because drawables loaded from the same
        // resource share one ConstantState.
        assertEquals(main.getDrawable(R.drawable.ic_sex_male).getConstantState(), sex.getDrawable().getConstantState());

        user.findViewById(R.id.female).performClick();
        TestSupport.waitFor(() -> !account().isSex());
    }

    /** Types the value into the preference's dialog, as the user edits it. */
    private void edit(String key, String value) {
        // The details are a framework PreferenceFragment placed in the framelayout, so it is found
        // through getFragmentManager.
        UserSettingFragment details = (UserSettingFragment) user.getFragmentManager().findFragmentById(R.id.framelayout);
        ListView list = details.getView().findViewById(android.R.id.list);
        // Clicks the list row whose position equals the preference's index on the screen, which
        // opens its edit dialog; rows and indices must line up one to one.
        for (int i = 0; i < details.getPreferenceScreen().getPreferenceCount(); i++) {
            if (key.equals(details.getPreferenceScreen().getPreference(i).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        EditTextPreference p = (EditTextPreference) details.findPreference(key);
        p.getEditText().setText(value);
        ((android.app.AlertDialog) p.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's click and any posted work finish before the summary is read.
        ShadowLooper.idleMainLooper();
        // The preference's summary must now show the new value.
        assertEquals(value, p.getSummary().toString());
    }

    @Test
    public void aNewNicknameIsPostedAndShownInTheDetailsAndTheDrawer() {
        UserSettingFragment details = (UserSettingFragment) user.getFragmentManager().findFragmentById(R.id.framelayout);
        // The nickname the new account was given at login; the details must show it before any
        // edit.
        String name = UserManager.getInstance().getUserEntity().getNickname();
        assertEquals(name, details.findPreference("nickname").getSummary().toString());
        // A new account has no email, which shows as an empty summary.
        assertEquals("", details.findPreference("email").getSummary().toString());

        edit("nickname", "小宝");
        TestSupport.waitFor(() -> "小宝".equals(account().getNickname()));
        // Finishes the profile, so the drawer's name is read after the user has left that screen.
        user.finish();
        openDrawer();
        assertEquals("小宝", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void eachDetailIsPostedUnderItsOwnKey() {
        edit("address", "北京市海淀区");
        edit("email", "bao@example.com");
        edit("webhost", "http://bao.example.com");
        // Waits only for the last edit to reach the server; the assertions below then expect the
        // earlier two edits as well.
        TestSupport.waitFor(() -> "http://bao.example.com".equals(account().getWebhost()));
        UserEntity a = account();
        assertEquals("北京市海淀区", a.getAddress());
        assertEquals("bao@example.com", a.getEmail());
        // Editing the other keys must leave the nickname unchanged.
        assertEquals(UserManager.getInstance().getUserEntity().getNickname(), a.getNickname());

        // back on the screen, the details still show the edits
        userScreen.pause().resume();
        UserSettingFragment details = (UserSettingFragment) user.getFragmentManager().findFragmentById(R.id.framelayout);
        assertEquals("北京市海淀区", details.findPreference("address").getSummary().toString());
        assertEquals("http://bao.example.com", details.findPreference("webhost").getSummary().toString());

        // an edit made while the account is not loaded yet is posted too
        UserManager.getInstance().setUserEntity(null);
        // With the cached UserEntity set to null, the edit must still be posted to the server.
        edit("email", "bao2@example.com");
        TestSupport.waitFor(() -> "bao2@example.com".equals(account().getEmail()));
    }
}
