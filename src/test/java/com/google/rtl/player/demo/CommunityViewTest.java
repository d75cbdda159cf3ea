/*
 * Robolectric tests for the login screen CommunityView and the session it keeps in static User
 * fields and in the RTL1025.LOGINPARAMS shared preferences. Setup restarts the app and logs out,
 * so each test begins with no session. login opens a fresh screen, fills both fields and calls
 * loginSubmit directly; the tests then poll User and the stored preferences, because the outcome
 * arrives asynchronously. One test changes the static RtlConfig.whUrl, so its value is captured
 * per instance and put back after each test.
 */
package com.google.rtl.player.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommunityViewTest {
    /**
     * JUnit builds a new instance for each test, so this copy is taken before any test body can
     * change the field.
     */
    private final String whUrl = RtlConfig.whUrl;

    @Before
    public void startApp() throws Exception {
        TestSupport.startApp();
        // Clears any session a previous test left in the static User state.
        User.logout();
    }

    @After
    public void restore() {
        RtlConfig.whUrl = whUrl;
    }

    private CommunityView open() throws Exception {
        return (CommunityView) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), CommunityView.class));
    }

    private static SharedPreferences stored() {
        return RTL1025.applicationContext.getSharedPreferences(RTL1025.LOGINPARAMS, Context.MODE_PRIVATE);
    }

    private CommunityView login(String username, String password) throws Exception {
        CommunityView community = open();
        community.usernameField.setText(username);
        community.passwordField.setText(password);
        community.loginSubmit(null);
        return community;
    }

    @Test
    public void loginStoresTheSessionAndTheScreensShowIt() throws Exception {
        CommunityView community = login("anna@example.it", "radio1025");
        // login returns before the reply is handled, so the test waits until both the flag and the
        // first name are set.
        assertTrue(TestSupport.waitFor(() -> User.isUserLogged && User.firstName.equals("Anna")));
        assertTrue(TestSupport.waitFor(community::isFinishing));
        // Read with a default of 0, so a 0 here would mean the member id was never stored.
        assertEquals(101, stored().getInt("comMemId", 0));

        HomePhone home = (HomePhone) TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), HomePhone.class));
        // The shadow drawable records the resource it was created from, which lets the test check
        // that the home button shows the logged-in icon.
        assertEquals(R.drawable.user_logged, shadowOf(home.communityButton.getDrawable()).getCreatedFromResId());
        community = open();
        assertEquals(View.VISIBLE, community.communityInnerBoxLoggedIn.getVisibility());
        assertEquals("ANNA", community.communityWelcomeLabel.getText().toString());

        community.logoutSubmit(null);
        assertFalse(User.isUserLogged);
        // Logout leaves accessToken as an empty string; a missing key would return the default
        // null instead and fail this check.
        assertEquals("", stored().getString("accessToken", null));
    }

    @Test
    public void anEmptyFieldOrAWrongPasswordIsRefused() throws Exception {
        // An empty password is refused at once with a toast and no wait. The wrong password below
        // is refused only after the reply, so that toast is polled.
        login("anna@example.it", "");
        assertEquals(RTL1025.applicationContext.getString(R.string.required_username_password), ShadowToast.getTextOfLatestToast());
        login("anna@example.it", "sbagliata");
        String refused = RTL1025.applicationContext.getString(R.string.verify_username_password);
        assertTrue(TestSupport.waitFor(() -> refused.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(User.isUserLogged);
    }

    @Test
    public void aStoredSessionIsRefreshedAtStartAndEndsWhenRefused() throws Exception {
        login("anna@example.it", "radio1025");
        assertTrue(TestSupport.waitFor(() -> User.isUserLogged && User.firstName.equals("Anna")));
        String token = stored().getString("accessToken", "");

        // Restarting with a stored session refreshes it, and an accessToken that differs from the
        // saved one shows that the refresh ran.
        TestSupport.startApp();
        assertTrue(TestSupport.waitFor(() -> !stored().getString("accessToken", "").equals(token)));
        assertTrue(User.isUserLogged);

        // A refresh token that is refused ends the session at the next start and shows the
        // session-expired toast.
        stored().edit().putString("refreshToken", "scaduto").commit();
        TestSupport.startApp();
        assertTrue(TestSupport.waitFor(() -> !User.isUserLogged));
        assertEquals(RTL1025.applicationContext.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
        // Passing token as the default means the check also fails if the key was removed, so the
        // key must still exist and hold a new value.
        assertNotEquals(token, stored().getString("accessToken", token));
    }

    @Test
    public void linksOpenTheirAppsOrSayWhichAppIsNeeded() throws Exception {
        // With an empty whUrl, the chat button is hidden but keeps its place in the layout
        // (INVISIBLE rather than GONE).
        RtlConfig.whUrl = "";
        CommunityView community = open();
        assertEquals(View.INVISIBLE, community.findViewById(R.id.whButton).getVisibility());
        community.loginRegister(null);
        assertEquals(RtlConfig.WebSiteUserRegistration, TestSupport.nextStarted().getDataString());
        // The phone button is found as the third child of the chat button's parent, so this
        // depends on the button order in the layout.
        ViewGroup buttons = (ViewGroup) community.findViewById(R.id.whButton).getParent();
        ((Button) buttons.getChildAt(2)).performClick();
        assertEquals(RtlConfig.phoneUrl, TestSupport.nextStarted().getDataString());

        RtlConfig.whUrl = "https://wa.me/390212345678";
        community = open();
        assertEquals(View.VISIBLE, community.findViewById(R.id.whButton).getVisibility());
        // checkActivities(true) makes Robolectric refuse to start an intent that no installed app
        // handles, which triggers the screen's need-application toast naming the missing app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        community.findViewById(R.id.whButton).performClick();
        assertEquals(RTL1025.applicationContext.getString(R.string.need_application) + " (whatsapp)", ShadowToast.getTextOfLatestToast());
    }
}
