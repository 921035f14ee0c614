/*
 * Drives the status-update composer, the profile editor and the LinkedIn OAuth screen end to end
 * under Robolectric, against a stub HTTP server, and checks both what is on screen and what
 * reached the server. setUp gives every test a new server, a signed-in member, seeded event data
 * and a logged-in user; tearDown stops that server. The helpers open activities and drain the main
 * looper, answer the latest dialog, and play the browser side of OAuth. They post the consent form
 * straight to the server and hand its redirect back to the WebView client. Background work is
 * awaited with waitFor polling.
 */
package me.welretor.ui;

import static me.welretor.AppTestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import me.welretor.AppTestHelper;
import me.welretor.EventDataFixture;
import me.welretor.R;
import me.welretor.StateManager;
import me.welretor.TestKit;
import me.welretor.WebOAuthActivity;
import me.welretor.model.Admin;
import me.welretor.model.Confirmation;
import me.welretor.model.CurrentUserSettings;
import me.welretor.model.GlobalUser;
import me.welretor.model.Item;
import me.welretor.model.ListType;
import me.welretor.model.User;
import me.welretor.ui.confirmationcard.ConfirmationCardFragmentActivity;
import me.welretor.ui.linkedinprofileimporter.CreateProfileFragmentActivity;
import me.welretor.ui.phone.HyveItemsWithTimingsFragmentActivity;
import me.welretor.ui.phone.SubjectListFragmentActivity;
import me.welretor.util.CloudConfigFileManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SocialApi;
import stubserver.StubServer;

/** Issue 7: status updates (jobs 1-5), the profile (6-8) and LinkedIn's error paths. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestHelper.Jobs.class)
public class StatusAndProfileTest {
    /**
     * Profile URL the stub server records as LinkedInId once a connect succeeds; the connect tests
     * compare the server's user against it.
     */
    private static final String LINKEDIN_URL = "https://www.linkedin.com/in/ann-archer";
    /**
     * Robolectric's application context, shared by StateManager, the content resolver and the
     * cache directory that holds the photo.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();
    private StubServer mServer;
    /**
     * Four-byte file in the cache directory used as the picked or shared photo; uploads are
     * compared byte for byte with its content {1, 2, 3, 4}.
     */
    private File mPhoto;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so countRequests totals and stored checkins start at zero in each
        // test.
        mServer = AppTestHelper.startServer(null);
        // Runs before any state below is written, so the reset cannot wipe what this setUp seeds.
        TestKit.reset();
        AppTestHelper.signInOnServer("ann@example.com", "ann-pass");
        EventDataFixture.seed(mContext);
        Admin event = AppTestHelper.sampleEvent(0);
        StateManager.setCurrentEvent(mContext, event);
        StateManager.setBundledApp(mContext, true);
        // The event's own settings are saved as the cloud config, so settings-driven behaviour
        // matches the current event.
        CloudConfigFileManager.saveConfigSettings(mContext, event.getConfiguration().getSettings());
        StateManager.keepUserSettings(mContext, new CurrentUserSettings());
        // Gson parses this single-quoted JSON leniently. Id 101 is the user that serverUser()
        // reads back, and AllowMessaging true is checked to survive a profile save.
        User ann = new Gson().fromJson("{'Id': '101', 'FirstName': 'Ann', 'LastName': 'Archer', 'Title': 'Sales Lead', 'Company': 'Acme Booths', 'AllowMessaging': true}", User.class);
        StateManager.setLoggedIn(mContext, ann, "pt-101");
        mPhoto = new File(mContext.getCacheDir(), "picked.jpg");
        Files.write(mPhoto.toPath(), new byte[]{1, 2, 3, 4});
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * setup() takes the activity through create, start, resume and visible. Idling the looper then
     * runs work posted during startup, such as fragment transactions, before the caller asserts.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private UpdateFragmentActivity openUpdate(Intent intent) {
        // A null intent opens a composer built with a null target, used where no item is tagged.
        return open(UpdateFragmentActivity.class, intent == null ? UpdateFragmentActivity.createIntent(mContext, null) : intent);
    }

    private static UpdateFragment composer(AppCompatActivity activity) {
        // The composer fragment sits in root_container. Tests call its result and permission
        // callbacks directly instead of routing them through the activity.
        return (UpdateFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root_container);
    }

    /**
     * Returns the view's current text as a plain String; the cast fails if the id is not a
     * TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the button of the most recently shown dialog, then idles so the work its click
     * handler posts has finished.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject serverUser() {
        return mServer.getUser("101");
    }

    /**
     * String.valueOf gives the element's JSON form, and the quotes are stripped. A missing
     * ImageUrl gives "null", which never contains "/photos/", so waiting on that substring is
     * valid before any upload.
     */
    private String photoUrl() {
        return String.valueOf(serverUser().get("ImageUrl")).replace("\"", "");
    }

    /** Plays the member in the OAuth screen's browser: LinkedIn's page, then its redirect (state forged when given). */
    private static WebOAuthActivity authorize(Intent intent, String action, String state) throws Exception {
        // Opening the activity loads the authorization page into its WebView, the first child of
        // the content view.
        WebOAuthActivity oauth = open(WebOAuthActivity.class, intent);
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        String page = shadowOf(web).getLastLoadedUrl();
        // Posts to the page's path without its query. With redirects off, the response keeps its
        // Location header for the test to read.
        HttpURLConnection c = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Sends the page's own encoded query back, plus credentials and the allow or deny
            // action, as the consent form would.
            out.write((Uri.parse(page).getEncodedQuery() + "&email=ann%40linkedin.example&password=ann-li&action=" + action).getBytes(StandardCharsets.UTF_8));
        }
        String back = c.getHeaderField("Location");
        // Handing the redirect to shouldOverrideUrlLoading is how the activity learns of the
        // callback. Rewriting only the state parameter makes the redirect's state differ from the
        // one the activity sent.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, state == null ? back : back.replaceFirst("state=[^&]*", "state=" + state));
        // The result is set asynchronously, so the test waits until the activity finishes rather
        // than checking at once.
        waitFor(oauth::isFinishing);
        return oauth;
    }

    /** Answers the OAuth screen the activity started, as the member allowing; its result goes back. */
    private static void connectLinkedIn(Activity activity) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The started screen must be in MODE 2; any other mode fails here before any browser step.
        assertEquals(2, started.intent.getIntExtra("MODE", 0));
        WebOAuthActivity oauth = authorize(started.intent, "allow", null);
        // Returns the OAuth screen's own result code and intent to the caller, as the platform
        // would after it finished.
        shadowOf(activity).receiveResult(started.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Target item 501 comes through the intent; the composer loads its name, attaches the photo,
     * and posts on the menu action.
     */
    @Test
    public void postsTextPhotoAndTagThenUploadsThePhotoAndShowsTheConfirmation() throws Exception {
        UpdateFragmentActivity activity = openUpdate(UpdateFragmentActivity.createIntent(mContext, "501"));
        // The target's name loads asynchronously into the locate field, so the test waits before
        // typing.
        waitFor(() -> text(activity, R.id.update_locate).equals("Acme Booths"));
        ((TextView) activity.findViewById(R.id.update_text)).setText("Hello #expo @bob");
        // Delivers the photo file as the composer's result for request 9992, as a gallery pick
        // would.
        composer(activity).onActivityResult(9992, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mPhoto)));
        waitFor(() -> activity.findViewById(R.id.update_picture_container).isShown());
        shadowOf(activity).clickMenuItem(R.id.menu_update_post);
        // The photo is uploaded after the checkin is posted, so the test waits until the activity
        // has finished and the checkin lists exactly one photo.
        waitFor(() -> activity.isFinishing() && SocialApi.checkins(mServer).size() == 1
                && SocialApi.checkins(mServer).get(0).getAsJsonArray("Photos").size() == 1);

        JsonObject checkin = SocialApi.checkins(mServer).get(0);
        assertEquals("Hello #expo @bob", checkin.get("Notes").getAsString());
        assertEquals("501", checkin.getAsJsonObject("Target").get("Id").getAsString());
        // Tags are taken from the text in the order they appear, with their # and @ prefixes kept.
        assertEquals("[\"#expo\",\"@bob\"]", checkin.get("MetadataTags").toString());
        // The checkin announces one expected image before the photo is uploaded separately.
        assertEquals(1, checkin.get("ExpectedImageCount").getAsInt());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, SocialApi.photo(mServer, checkin.getAsJsonArray("Photos").get(0).getAsString()));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result tells the caller to refresh. The confirmation screen is started with two
        // cards: posted, and the tagged location.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("shouldRefresh", false));
        Intent cards = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConfirmationCardFragmentActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals(Arrays.asList("Your update is posted", "You are at Acme Booths"),
                ((Confirmation) cards.getSerializableExtra(ConfirmationCardFragmentActivity.EXTRA_CONFIRMATION)).getCards());
    }

    @Test
    public void composerRefusesNothingToPostAndStaysOnAServerError() {
        // Item 999 is unknown to the stub server, so a post that tags it fails on the server.
        Item ghost = new Item();
        ghost.setId("999");
        ghost.setName("Ghost stand");
        UpdateFragmentActivity activity = openUpdate(new Intent(mContext, UpdateFragmentActivity.class).putExtra(UpdateFragment.ITEM_KEY, ghost));
        ((TextView) activity.findViewById(R.id.update_text)).setText("   ");
        // Whitespace-only text counts as nothing to post: a toast is shown and no checkin request
        // is sent.
        shadowOf(activity).clickMenuItem(R.id.menu_update_post);
        assertEquals(mContext.getString(R.string.nothing_to_post), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mServer.countRequests("POST /api/v2/checkins"));

        // A tag alone is worth asking about before Back discards it.
        activity.onBackPressed();
        assertEquals(mContext.getString(R.string.discard_update_confirmation), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The negative button keeps the composer open with the tag.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        ((TextView) activity.findViewById(R.id.update_text)).setText("At the ghost stand");
        shadowOf(activity).clickMenuItem(R.id.menu_update_post);
        // After a server error the composer shows a retry toast, stays open and stores nothing.
        waitFor(() -> mContext.getString(R.string.couldnt_post_update_please_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        assertTrue(SocialApi.checkins(mServer).isEmpty());
    }

    @Test
    public void aPhotoThatCannotBeDecodedIsLoadedOnceMoreAndNoFurther() {
        // Makes Robolectric's BitmapFactory return null for the four bytes instead of a
        // placeholder bitmap, so decoding fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        AtomicInteger loads = new AtomicInteger();
        // Each opening of the photo Uri bumps the counter, so the test counts load attempts.
        shadowOf(mContext.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(mPhoto), () -> {
            loads.incrementAndGet();
            return new ByteArrayInputStream(new byte[]{1, 2, 3, 4});
        });
        UpdateFragmentActivity activity = openUpdate(null);
        composer(activity).onActivityResult(9992, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mPhoto)));
        // After the second load, waitFor on the clock gives background work two more seconds. The
        // count must still be 2, meaning one retry and then no more.
        waitFor(() -> loads.get() >= 2);
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(2, loads.get());
    }

    @Test
    public void attachesACameraPhotoOnceAllowedAndRemovesIt() throws Exception {
        UpdateFragmentActivity activity = openUpdate(null);
        activity.findViewById(R.id.update_add_photo).performClick();
        // Item 0 of the photo chooser asks for the camera permission.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Clears whatever was already started, so the null check below shows that a denial starts
        // nothing.
        shadowOf(activity).getNextStartedActivityForResult();
        composer(activity).onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(mContext.getString(R.string.photo_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Granting under request code 123 makes the composer launch the capture intent.
        composer(activity).onRequestPermissionsResult(123, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The support FragmentActivity puts the fragment index in the upper 16 bits of request
        // codes started from a fragment; the mask leaves the fragment's own code.
        assertEquals(9991, camera.requestCode & 0xffff);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("me.welretor.photos", output.getAuthority());
        // The camera app writes the photo through the provider into the picker's file.
        Files.write(new File(mContext.getCacheDir(), output.getPath()).toPath(), new byte[]{9, 9});
        // A camera result carries no data, so the composer has to read the file it passed as
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(() -> activity.findViewById(R.id.update_picture_container).isShown());

        activity.findViewById(R.id.update_picture_remove).performClick();
        // Confirming the removal hides the picture. Back then finishes at once, unlike the tagged
        // composer, which asked first.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.GONE, activity.findViewById(R.id.update_picture_container).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tagsAnItemPickedFromTheUpdateObjectsListAndRemovesTheTag() {
        UpdateFragmentActivity activity = openUpdate(null);
        // With no tag, tapping the locate field shows the object buttons; the first one opens list
        // 300 in exhibitor mode.
        activity.findViewById(R.id.update_locate).performClick();
        ViewGroup buttons = activity.findViewById(R.id.update_objects_container);
        assertEquals("Where are you?", ((Button) buttons.getChildAt(0)).getText().toString());
        buttons.getChildAt(0).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("300", started.intent.getStringExtra("ARGS"));
        assertTrue(started.intent.getBooleanExtra("extra_open_exhibitor", false));

        // The products list (not exhibitors) shows the plain picker.
        HyveItemsWithTimingsFragmentActivity picker = open(HyveItemsWithTimingsFragmentActivity.class,
                new Intent(started.intent).putExtra("ARGS", "310").putExtra("extra_open_exhibitor", false));
        ListView list = ((ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.root_container)).getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(picker.isFinishing());
        // Returns the picker's result to the composer, which shows the item's name in place of the
        // label.
        shadowOf(activity).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Smart Shelf", text(activity, R.id.update_locate));

        activity.findViewById(R.id.update_locate).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(mContext.getString(R.string.im_at), text(activity, R.id.update_locate));
    }

    /**
     * The model is used directly, without an activity: request 310, then 300 before 310 has
     * answered.
     */
    @Test
    public void aListTypeQueryCutShortByAnotherListsIsMadeAgainOnTheNextRequest() {
        UpdateFragmentViewModel model = new UpdateFragmentViewModel(RuntimeEnvironment.getApplication());
        model.getListType("310");
        model.getListType("300");
        // Each poll calls getListType again, and the repeated call for 310 must start a fresh
        // query; otherwise its value would stay null and the wait would time out.
        waitFor(() -> model.getListType("300").getValue() != null);
        waitFor(() -> model.getListType("310").getValue() != null);
        assertEquals(ListType.REGULAR, model.getListType("310").getValue().getListType());
    }

    @Test
    public void subjectsPickerListsTheListsOfItsGroupFromTheDump() throws Exception {
        // Swaps in the fixture's signed-in server and cached dump, because this picker reads its
        // lists from the dump.
        mServer.stop();
        mServer = EventDataFixture.startServerSignedIn(mContext, "ann@example.com", "ann-pass");
        EventDataFixture.cacheDump();
        UpdateFragmentActivity activity = openUpdate(null);
        activity.findViewById(R.id.update_locate).performClick();
        ((ViewGroup) activity.findViewById(R.id.update_objects_container)).getChildAt(1).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        SubjectListFragmentActivity picker = open(SubjectListFragmentActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent);
        ListView lists = ((ListFragment) picker.getSupportFragmentManager().findFragmentById(R.id.root_container)).getListView();
        assertEquals(1, lists.getAdapter().getCount());
        lists.performItemClick(lists.getAdapter().getView(0, null, lists), 0, 0);
        Intent items = shadowOf(picker).getNextStartedActivityForResult().intent;
        // Picking the group's only list opens list 310 titled Products; the two extras are joined
        // for one check.
        assertEquals("310 Products", items.getStringExtra("ARGS") + " " + items.getStringExtra("TITLE"));
    }

    @Test
    public void sharedTextOrImageArrivesInTheComposer() {
        // Shared HTML text arrives as plain text. Back then asks to discard it, and confirming
        // finishes the composer.
        UpdateFragmentActivity activity = openUpdate(new Intent(mContext, UpdateFragmentActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "<b>Great</b> talk"));
        assertEquals("Great talk", text(activity, R.id.update_text));
        activity.onBackPressed();
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // A shared image Uri is attached just like a picked photo.
        UpdateFragmentActivity image = openUpdate(new Intent(mContext, UpdateFragmentActivity.class)
                .setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mPhoto)));
        waitFor(() -> image.findViewById(R.id.update_picture_container).isShown());
    }

    @Test
    public void sharesTheUpdateToLinkedInOnceConnected() throws Exception {
        UpdateFragmentActivity activity = openUpdate(null);
        // Tapping LinkedIn with no token starts the OAuth screen; the connect stores the profile
        // on the server and turns on pushing to LinkedIn.
        activity.findViewById(R.id.update_linkedin).performClick();
        connectLinkedIn(activity);
        assertEquals(LINKEDIN_URL, serverUser().get("LinkedInId").getAsString());
        assertEquals(1, mServer.countRequests("POST /api/v2/admin/users/current/oauth/linkedin"));
        assertTrue(StateManager.isPushToLinkedIn(mContext));
        // The token exchange is tracked without the access token itself.
        String token = StateManager.getLinkedInAccessToken(mContext);
        // The metrics log records the successful exchange but must never contain the access token
        // string.
        assertTrue(ShadowLog.getLogsForTag("Metrics").stream().anyMatch(log -> log.msg.contains("eventProfileChoiceSuccess")));
        assertTrue(ShadowLog.getLogsForTag("Metrics").stream().noneMatch(log -> log.msg.contains(token)));

        ((TextView) activity.findViewById(R.id.update_text)).setText("Visit us at A1");
        shadowOf(activity).clickMenuItem(R.id.menu_update_post);
        // The share and finishing happen asynchronously, so both are awaited together; the share
        // carries the typed text for the connected member.
        waitFor(() -> SocialApi.shares(mServer).size() == 1 && activity.isFinishing());
        assertEquals("Visit us at A1", SocialApi.shares(mServer).get(0).get("comment").getAsString());
        assertEquals("li-ann", SocialApi.shares(mServer).get(0).get("Member").getAsString());
    }

    /** What the view draws, as the canvas of the test runtime describes it. */
    private static String drawn(View view) {
        // Robolectric's canvas records draw calls as a text description rather than pixels; that
        // text is what tests search.
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas).getDescription();
    }

    private Activity openProfile() {
        return open(CreateProfileFragmentActivity.class, CreateProfileFragmentActivity.createIntent(mContext, true));
    }

    /**
     * The profile opens filled from the logged-in user. A blank last name disables Done, and valid
     * fields enable it.
     */
    @Test
    public void savesTheProfileAndRefusesAnEmailOfAnotherAccount() {
        Activity activity = openProfile();
        assertEquals("Ann", text(activity, R.id.first_name_editText));
        assertEquals("Acme Booths", text(activity, R.id.company_editText));
        assertEquals("Title (optional)", ((TextView) activity.findViewById(R.id.title_editText)).getHint().toString());
        assertEquals("Company", ((TextView) activity.findViewById(R.id.company_editText)).getHint().toString());
        ((TextView) activity.findViewById(R.id.last_name_editText)).setText(" ");
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.action_done).isEnabled());
        ((TextView) activity.findViewById(R.id.last_name_editText)).setText("Archer");
        ((TextView) activity.findViewById(R.id.title_editText)).setText("VP Sales");
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.action_done).isEnabled());

        // Saving sends the new title, keeps AllowMessaging true on the server, and updates the
        // locally stored user.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("VP Sales", serverUser().get("Title").getAsString());
        assertTrue(serverUser().get("AllowMessaging").getAsBoolean());
        assertEquals("VP Sales", StateManager.getUser(mContext).getTitle());

        // A global user whose email differs from the account's makes the save fail with the
        // "registered to another account" toast; the screen stays open.
        StateManager.setGlobalUser(mContext, new Gson().fromJson("{'EmailAddress': 'bob@example.com'}", GlobalUser.class));
        Activity again = openProfile();
        assertEquals("Edit profile", ((AppCompatActivity) again).getSupportActionBar().getTitle());
        shadowOf(again).clickMenuItem(R.id.action_done);
        waitFor(() -> mContext.getString(R.string.this_email_address_is_registered_to_another_account).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void importsTheLinkedInProfileWithItsPicture() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Importing replaces the name, title and company with the LinkedIn profile's values and
        // shows the imported marker.
        Activity activity = openProfile();
        activity.findViewById(R.id.linkedin_button).performClick();
        connectLinkedIn(activity);
        assertEquals("Archer-Smith", text(activity, R.id.last_name_editText));
        assertEquals("Head of Sales", text(activity, R.id.title_editText));
        assertEquals("Acme Booths Ltd", text(activity, R.id.company_editText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linkedInProfileImported).getVisibility());

        // The LinkedIn picture is downloaded and uploaded as the profile photo.
        waitFor(() -> photoUrl().contains("/photos/"));
        String photoUrl = photoUrl();
        assertEquals((byte) 0x89, SocialApi.photo(mServer, photoUrl)[0]);
        View avatar = activity.findViewById(R.id.profile_pic_view);
        // The 1x1 picture drawn in place of the initials.
        waitFor(() -> drawn(avatar).contains("taken from Rect(0, 0 - 1, 1)"));
        shadowOf(Looper.getMainLooper()).idle();
        // Saving keeps the LinkedInId, and the photo URL stays the same as after the import.
        shadowOf(activity).clickMenuItem(R.id.action_done);
        waitFor(activity::isFinishing);
        assertEquals(LINKEDIN_URL, serverUser().get("LinkedInId").getAsString());
        assertEquals(photoUrl, photoUrl());
    }

    @Test
    public void connectsAndDisconnectsLinkedInAndChangesThePhoto() throws Exception {
        Activity activity = openProfile();
        Switch linkedIn = activity.findViewById(R.id.linkedin_switch);
        // Turning the switch on starts the OAuth screen, and a successful connect leaves it on.
        linkedIn.setChecked(true);
        connectLinkedIn(activity);
        assertTrue(linkedIn.isChecked());
        assertEquals(LINKEDIN_URL, serverUser().get("LinkedInId").getAsString());

        linkedIn.setChecked(false);
        // Turning it off asks first. Confirming clears the server's LinkedInId and the local token
        // and leaves the switch off, all awaited together.
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !serverUser().has("LinkedInId") && StateManager.getLinkedInAccessToken(mContext) == null && !linkedIn.isChecked());

        ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(R.id.root_container)
                .onActivityResult(9992, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mPhoto)));
        // Delivering a picked file to the profile fragment uploads it as the new photo with the
        // file's exact bytes.
        waitFor(() -> photoUrl().contains("/photos/"));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, SocialApi.photo(mServer, photoUrl()));
    }

    @Test
    public void linkedInDeniedOrWithAForeignStateConnectsNothing() throws Exception {
        // Builds the OAuth intent directly in MODE 2, with both save flags, as a caller would.
        Intent intent = new Intent(mContext, WebOAuthActivity.class).putExtra("MODE", 2)
                .putExtra("LINKEDIN_SAVE_USER", true).putExtra("LINKEDIN_SAVE_TOKEN", true);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authorize(intent, "deny", null)).getResultCode());
        // A denied consent and a rewritten state both end canceled. No token request reached the
        // server, so the state is checked before any exchange, and nothing is saved.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authorize(intent, "allow", "forged")).getResultCode());
        assertNull(StateManager.getLinkedInAccessToken(mContext));
        assertEquals(0, mServer.countRequests("GET /linkedin/oauth/v2/accessToken"));
        assertFalse(serverUser().has("LinkedInId"));
    }
}
