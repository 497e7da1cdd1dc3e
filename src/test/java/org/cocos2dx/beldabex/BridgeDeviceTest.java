/*
 * Robolectric tests for the bridge calls that use device features: contacts, contact picking, QR
 * scanning and decoding from photos, taking and picking photos, sharing and printing. Before each
 * test a new activity opens the payments page, and the fields keep its bridge and web view. Each
 * test calls a bridge method and hands back the result of any activity the page started. It then
 * lets the main looper run and parses the argument of the last script the web view evaluated. The
 * helpers read those fields, so they only work once setup has run.
 */
package org.cocos2dx.beldabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.pridalia.dps.mobile.sdk.JavascriptBridge;
import com.pridalia.dps.mobile.sdk.activity.ContactDetailActivity;
import com.pridalia.dps.mobile.sdk.activity.ScanQRActivity;
import com.pridalia.dps.mobile.sdk.bridge.view.BridgeView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Decodes real image files, so it runs on Robolectric's native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BridgeDeviceTest {
    /**
     * Replaced before every test, so no state passes from one test to the next.
     */
    private AppActivity activity;
    private JavascriptBridge bridge;
    private WebView web;

    /**
     * Same step as AppActivityTest; every test calls it after a bridge call and before it reads
     * the web view, so work the bridge posted has run.
     */
    private static void idle() {
        AppActivityTest.idle();
    }

    @Before
    public void openPage() {
        activity = AppActivityTest.launch(null, null).get();
        // The page comes from BridgePageTest's opener, which goes through the native entry point,
        // so the bridge and web view are the ones the page really uses.
        BridgeView page = BridgePageTest.openZellePage(activity);
        bridge = page.getJavascriptBridge();
        web = page.getWebView();
    }

    /**
     * Only the newest script is kept, so each check sees what the step just before produced; it is
     * null until a script has run.
     */
    private String lastScript() {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /**
     * Takes the text between the first '(' and the last ')', so a script like a callback wrapping
     * one JSON object parses to that object; a script without parentheses makes substring throw.
     */
    private static JSONObject argument(String script) throws Exception {
        return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
    }

    /** Hands the result of the activity the page started last back to it, as Android does. */
    private Intent answerLastRequest(int resultCode, Intent data) {
        // Taking the request removes it from the queue, so a second call answers the next one; if
        // nothing was started the assertion below fails.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("the page started an activity for its result", request);
        // The result is paired with the request's own intent, so it reaches the callback that
        // started it.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idle();
        // The request intent is returned so the caller can check what kind of activity was asked
        // for.
        return request.intent;
    }

    @Test
    public void allContactsReachPageAsJson() throws Exception {
        // The fixture must be in place before the bridge queries the contacts authority.
        ContactsFixture.register();
        // With the permission granted, getContacts reads at once and asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        bridge.getContacts();
        idle();
        String script = lastScript();
        // The argument is an array, so argument(), which expects an object, can't be used here.
        JSONArray contacts = new JSONArray(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        assertEquals(2, contacts.length());
        assertEquals("Ana Ruiz", contacts.getJSONObject(0).getString("name"));
        assertEquals("555-0101", contacts.getJSONObject(0).getJSONArray("phones").getString(0));
        assertEquals("ana@mail.test", contacts.getJSONObject(0).getJSONArray("emails").getString(0));
        // The second fixture contact has a phone but no email, so its emails array is present and
        // empty.
        assertEquals(0, contacts.getJSONObject(1).getJSONArray("emails").length());

        // Denying the permission makes the bridge ask for it, which shows up as an activity
        // started for a result.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        bridge.getContacts();
        // These are the extras the androidx multiple-permissions contract reads; -1 is
        // PERMISSION_DENIED, so the request is refused.
        answerLastRequest(Activity.RESULT_OK, new Intent().putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{Manifest.permission.READ_CONTACTS})
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[]{-1}));
        assertEquals("window.onContacts(null)", lastScript());
    }

    @Test
    public void pickOneContactOnTheContactScreen() throws Exception {
        ContactsFixture.register();
        // The page first opens the system picker; the answer points at the first fixture contact,
        // id 1.
        bridge.getOneContact();
        Uri ana = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1);
        Intent pick = answerLastRequest(Activity.RESULT_OK, new Intent().setData(ana));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Picking a contact leads to a second activity for a result, the detail screen.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());

        // The screen is built from the exact intent the page sent, so it reads the same contact.
        ContactDetailActivity screen = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
        assertEquals("Ana Ruiz", screen.getBinding().contactName.getText().toString());
        assertNotNull("a letter image stands in for the missing photo", screen.getBinding().contactImage.getDrawable());
        // Two entries, the phone and then the email, so index 1 is the email and row 0 is the
        // phone.
        assertEquals(2, screen.adapter.getCount());
        assertEquals("ana@mail.test", screen.adapter.getItem(1));
        View row = screen.adapter.getView(0, null, screen.getBinding().detailsList);
        // Tapping the label of the phone row chooses it, finishes the screen and sets RESULT_OK.
        row.findViewById(com.pridalia.dps.mobile.sdk.R.id.label).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent chosen = shadowOf(screen).getResultIntent();
        // The chosen result is delivered to the page by hand, as Robolectric does not pass it
        // between activities.
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, chosen);
        idle();
        // The page gets the chosen extra unchanged inside its callback.
        assertEquals("window.onContact(" + chosen.getStringExtra("") + ")", lastScript());

        // A second copy of the screen checks the back path: no choice gives RESULT_CANCELED.
        ContactDetailActivity back = Robolectric.buildActivity(ContactDetailActivity.class, detail).setup().get();
        back.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void scanQrCodeScreenReturnsTextAndItsButtonsWork() throws Exception {
        // With the camera granted, scanQRCode starts the scan screen directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        bridge.scanQRCode();
        idle();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScanQRActivity.class.getName(), scan.getComponent().getClassName());

        ActivityController<ScanQRActivity> controller = Robolectric.buildActivity(ScanQRActivity.class, scan).setup();
        ScanQRActivity screen = controller.get();
        // The torch flag toggles on each click: on after the first, off after the second.
        screen.getBinding().btnTorch.performClick();
        assertTrue(screen.torchOn);
        screen.getBinding().btnTorch.performClick();
        assertFalse(screen.torchOn);
        // Rotating writes into the screen's own intent: 1 after the first click, -1 after the
        // second.
        screen.getBinding().rotateCamera.performClick();
        assertEquals(1, screen.getIntent().getIntExtra("", 0));
        screen.getBinding().rotateCamera.performClick();
        assertEquals(-1, screen.getIntent().getIntExtra("", 0));

        // A decode result is fed straight to the callback, with no raw bytes or points, so no
        // camera frame is needed.
        screen.barcodeCallback.barcodeResult(new BarcodeResult(new Result("PAY:42", null, null, BarcodeFormat.QR_CODE), null));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        idle();
        // The page receives an object with success true and the scanned text.
        JSONObject result = argument(lastScript());
        assertTrue(result.getBoolean("success"));
        assertEquals("PAY:42", result.getString("text"));

        // This new request stays queued until answerLastRequest takes it below; the screen is
        // built from the first scan intent.
        bridge.scanQRCode();
        idle();
        ScanQRActivity cancelled = Robolectric.buildActivity(ScanQRActivity.class, scan).setup().get();
        cancelled.getBinding().btnCancel.performClick();
        assertTrue(cancelled.isFinishing());
        // The screen's cancel code and intent go back unchanged, and the page sees success false.
        answerLastRequest(shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertFalse(argument(lastScript()).getBoolean("success"));
    }

    /**
     * Writes the bitmap as a PNG into the cache dir and returns a file Uri, which the tests hand
     * back as the picked image. PNG is lossless, so 100 only fills the quality argument.
     */
    private Uri savePng(String name, Bitmap bitmap) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /**
     * Polls up to 50 times while there is no script, it equals the previous one, or it is a
     * permission report. Each round sleeps 100 ms of real time and moves the main looper 500 ms.
     * The sleep gives work on other threads time to finish, and idleFor then runs what that work
     * posted. On timeout it returns whatever is last, so the caller's assertion fails.
     */
    private String awaitScriptOtherThan(String previous) throws Exception {
        for (int i = 0; i < 50 && (lastScript() == null || lastScript().equals(previous) || lastScript().startsWith("window.onPermissions")); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return lastScript();
    }

    @Test
    public void qrCodeFromPhotoDecodesOrReportsFailure() throws Exception {
        // Encodes the text as a 200 by 200 module matrix.
        BitMatrix matrix = new QRCodeWriter().encode("https://pay.test/r/77", BarcodeFormat.QR_CODE, 200, 200);
        Bitmap code = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // Copies the matrix into real pixels, so the bridge decodes an actual image file.
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                code.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        Uri codeUri = savePng("code.png", code);
        bridge.selectQRCodeFromPhotos();
        answerLastRequest(Activity.RESULT_OK, new Intent().setData(codeUri));
        // The keys are hidden strings; the decoded text is the data.
        assertEquals("https://pay.test/r/77", new JSONObject(awaitScriptOtherThan(null)).getString(""));
        // Decoding the photo also shows a dialog.
        assertNotNull(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());

        // A plain white 50 by 50 image holds no code, so decoding it must fail.
        Bitmap blank = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A marker script lets the wait tell the new report from the earlier one.
        web.evaluateJavascript("marker", null);
        bridge.selectQRCodeFromPhotos();
        answerLastRequest(Activity.RESULT_OK, new Intent().setData(savePng("blank.png", blank)));
        // A failed decode still reports, with empty text.
        assertEquals("", new JSONObject(awaitScriptOtherThan("marker")).getString(""));
    }

    /**
     * Takes the text between the first and last single quote as Base64 and decodes it to a bitmap;
     * decodeByteArray returns null if the bytes aren't an image.
     */
    private static Bitmap decodePhoto(String script) {
        byte[] jpeg = Base64.decode(script.substring(script.indexOf('\'') + 1, script.lastIndexOf('\'')), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Test
    public void takeAndSelectPhotoScaledToBounds() throws Exception {
        // The page asks for a photo fitting in 100 by 100.
        bridge.takePhoto(100, 100);
        // The camera's answer carries a bitmap under "data", as image capture does when no output
        // file is given.
        Intent capture = answerLastRequest(Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap taken = decodePhoto(lastScript());
        assertEquals(100, taken.getWidth());
        // 400 by 300 scaled by 100/400 = 0.25 keeps its shape: 100 by 75.
        assertEquals(75, taken.getHeight());

        // A bound of 0 leaves the width unlimited, so only the height of 60 applies: 90 by 120
        // times 60/120 = 0.5 is 45 by 60.
        bridge.selectFromPhotos(0, 60);
        answerLastRequest(Activity.RESULT_OK, new Intent().setData(savePng("photo.png", Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888))));
        Bitmap picked = decodePhoto(lastScript());
        assertEquals(45, picked.getWidth());
        assertEquals(60, picked.getHeight());

        // Bounds larger than the image leave it as it is; it is never scaled up.
        bridge.selectFromPhotos(500, 500);
        answerLastRequest(Activity.RESULT_OK, new Intent().setData(savePng("small.png", Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888))));
        assertEquals("a picture that fits stays as it is", 90, decodePhoto(lastScript()).getWidth());
    }

    @Test
    public void shareAndPrintPhoto() throws Exception {
        // Builds the same input the page would send: a small JPEG encoded as Base64.
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String base64 = Base64.encodeToString(jpeg.toByteArray(), Base64.DEFAULT);

        // The text and the link are joined with one space.
        bridge.sharePhoto(base64, "My receipt", "https://pay.test/r/1");
        idle();
        // The started activity is a chooser; the send intent sits inside it under EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals("My receipt https://pay.test/r/1", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out through the app's file provider authority rather than as a file path.
        assertEquals("org.cocos2dx.beldabex.provider", stream.getAuthority());
        // The shared file sits under the external "tmp" files dir, named by the Uri's last
        // segment, and decodes to the 30 pixel width.
        File shared = new File(activity.getExternalFilesDir("tmp"), stream.getLastPathSegment());
        assertEquals(30, BitmapFactory.decodeFile(shared.getPath()).getWidth());

        // The recorder's lists are static, so clearing them makes index 0 this test's job.
        PrintRecorder.jobNames.clear();
        // A null title gives a job named "photo" followed by the link.
        bridge.printPhoto(base64, null, "https://pay.test/r/1");
        idle();
        assertEquals("photo https://pay.test/r/1", PrintRecorder.jobNames.get(0));
        assertNotNull(PrintRecorder.documents.get(0));
        // This Base64 is not an image, so no second job is added.
        bridge.printPhoto("bm90IGFuIGltYWdl", "x", null);
        idle();
        assertEquals("an undecodable picture isn't printed", 1, PrintRecorder.jobNames.size());
    }
}
