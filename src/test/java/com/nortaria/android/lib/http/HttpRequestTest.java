/*
 * Sends the app's HttpRequest class to the backend replacement and checks the results through the
 * Reply callback. Successful requests are awaited for their parsed model. Refused connections and
 * error statuses are checked to end in the failure callback. A multipart upload with an image is
 * checked by fetching the stored picture back from the URLs the app itself builds.
 */
package com.nortaria.android.lib.http;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.nortaria.android.R;
import com.nortaria.android.SharyApplication;
import com.nortaria.android.models.response.UserSignInResponse;
import com.nortaria.android.models.response.UserUpdateResponse;
import com.nortaria.android.testing.Accounts;
import com.nortaria.android.testing.Backend;
import com.nortaria.android.testing.FreshApp;
import com.nortaria.android.testing.Reply;
import com.nortaria.android.testing.Served;
import com.nortaria.android.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app's request classes against the backend replacement: what they send arrives as sent, and
 * what goes wrong reaches onFailed.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    /**
     * Static state is reset first so no earlier test's cookies or queued Volley requests
     * interfere.
     */
    @Before
    public void setUp() {
        FreshApp.reset();
        Backend.start();
    }

    /**
     * Native graphics mode gives the Bitmap real pixels, so the colour painted here can be
     * compared with what the server stores.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoOfAProfileEditIsStoredAndServed() throws Exception {
        String email = Accounts.newEmail("mina");
        long memIdx = Accounts.register("Mina", email).getMemIdx();
        // A single solid colour over a 48 by 32 bitmap lets the served picture be checked by size
        // and colour alone.
        int red = Color.rgb(200, 30, 40);
        Bitmap picked = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        picked.eraseColor(red);

        // as DialogRegister saves an edited profile with a newly picked photo
        Reply<UserUpdateResponse> reply = new Reply<>();
        // post(true) sends multipart, the form that attachImage needs, and the sign-up in Accounts
        // uses it too.
        new HttpRequest<UserUpdateResponse>(Accounts.url(R.string.url_member_update), UserUpdateResponse.class, reply)
                .addParam("mem_name", "Mina").addParam("mem_email", email).addParam("mem_status", "hello")
                .attachImage("file", picked, true)
                .post(true);
        UserUpdateResponse updated = reply.await("profile update");
        // The success code is read from the app's own resources rather than hard-coded, so it
        // follows the app's definition.
        assertEquals(SharyApplication.getContext().getResources().getInteger(R.integer.result_code_member_update_ok), updated.getResult());

        // The photo URL in the reply and the URL built from the member index must both serve the
        // same 48 by 32 red picture.
        Served.assertPicture(updated.getPayload().getPhoto(), 48, 32, red);
        // lists open members' photos by member index
        Served.assertPicture(CommonUtils.getUserPhotoUrl(SharyApplication.getContext(), memIdx), 48, 32, red);
    }

    @Test
    public void namesAndAddressesArriveAsTyped() throws Exception {
        // Korean names, and reserved characters in the multipart sign-up and the GET sign-in
        String name = "김민지 & Co=1?";
        // The nanoTime part keeps the address unique, while the plus sign and dot test reserved
        // characters in the address.
        String email = "min+ji." + System.nanoTime() + "@mail.example";
        // The name contains ampersand, equals and question-mark characters, which must survive
        // both multipart encoding on sign-up and query encoding on sign-in.
        UserSignInResponse registered = Accounts.register(name, email);
        assertEquals(name, registered.getName());

        JSONObject signedIn = Accounts.signIn(email, Accounts.PASSWORD);
        assertEquals(100, signedIn.getInt("result"));
        assertEquals(registered.getMemIdx(), signedIn.getLong("mem_idx"));
        assertEquals(name, signedIn.getString("mem_name"));
    }

    @Test
    public void unreachableServerAndErrorStatusEndInOnFailed() {
        Reply<JSONObject> refused = new Reply<>();
        // Port 1 on the loopback address refuses the connection, so the request must end in
        // onFailed rather than hang.
        new HttpRequest<JSONObject>("http://127.0.0.1:1/signin", JSONObject.class, refused).addParam("id", "x").get();
        assertTrue(refused.awaitFailed("closed port"));

        // 404: no photo for an unknown member, asked for as JSONObject and as a Gson model
        String missing = CommonUtils.getUserPhotoUrl(SharyApplication.getContext(), 0L);
        // The unknown member index 0 has no photo, so the server answers 404; this is tried with
        // POST parsed as JSONObject and with GET parsed as a Gson model, and both parse paths must
        // report failure.
        Reply<JSONObject> asJson = new Reply<>();
        new HttpRequest<JSONObject>(missing, JSONObject.class, asJson).post();
        assertTrue(asJson.awaitFailed("404 as JSONObject"));
        Reply<UserSignInResponse> asModel = new Reply<>();
        new HttpRequest<UserSignInResponse>(missing, UserSignInResponse.class, asModel).get();
        assertTrue(asModel.awaitFailed("404 as model"));
    }
}
