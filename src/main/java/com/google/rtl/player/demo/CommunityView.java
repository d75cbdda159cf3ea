/*
 * Runs the community screen, with contact buttons for messaging and social apps and a login or
 * logout panel. onCreate shows either the login form or the welcome panel, based on the static
 * User state. Button handlers log a Firebase event and open the configured URI in an external app,
 * and they show a toast when the launch throws. Login and logout call User and then close the
 * activity after a short delay.
 */
package com.google.rtl.player.demo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.rtl.player.demo.rtlapp.RtlConfig;
import com.google.rtl.player.demo.rtlapp.User;

public class CommunityView extends AppCompatActivity {

    public RelativeLayout communityInnerBox, communityInnerBoxLoggedIn;
    public TextView communityWelcomeLabel;

    public EditText usernameField, passwordField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_view);

        communityInnerBox = findViewById(R.id.communityInnerBox);
        communityInnerBoxLoggedIn = findViewById(R.id.communityInnerBoxLoggedIn);
        communityWelcomeLabel = findViewById(R.id.communityWelcomeLabel);
        usernameField = findViewById(R.id.loginMail);
        passwordField = findViewById(R.id.loginPassword);

        Button whButton = findViewById(R.id.whButton);
        // Hides the WhatsApp button when no WhatsApp URL is configured. INVISIBLE keeps its space
        // in the layout.
        if (RtlConfig.whUrl.equals("")) {
            whButton.setVisibility(View.INVISIBLE);
        }

        // Picks the panel from User.isUserLogged as it stands when the screen is created. The
        // panels are not updated later while the screen stays open.
        if (User.isUserLogged) {
            communityInnerBox.setVisibility(View.GONE);
            communityInnerBoxLoggedIn.setVisibility(View.VISIBLE);
            communityWelcomeLabel.setText(User.firstName.toUpperCase());
        } else {
            communityInnerBox.setVisibility(View.VISIBLE);
            communityInnerBoxLoggedIn.setVisibility(View.GONE);
        }
    }

    public void messageButtonTapped(View v) {
        // Dispatches on the tapped view's tag, which has to be a String. An unrecognized tag does
        // nothing.
        switch ((String) v.getTag()) {
            case "fbmessenger":
                Uri uriMessenger = Uri.parse(RtlConfig.fbUrl);
                Utils.traceFirebaseEvent("button_facebook", "title", "facebook-messenger");
                // The suffix names the app needed, and it is added to the toast shown when no app
                // can open the URI.
                startExternalActivity(uriMessenger, " (facebook messenger)");
                break;
            case "whatsapp":
                Uri uriWhatsapp = Uri.parse(RtlConfig.whUrl);
                Utils.traceFirebaseEvent("button_whatsapp", "title", "whatsapp");
                startExternalActivity(uriWhatsapp, " (whatsapp)");
                break;
            case "telephone":
                Uri uriTelephone = Uri.parse(RtlConfig.phoneUrl);
                Utils.traceFirebaseEvent("button_telephone", "title", "telephone");
                startExternalActivity(uriTelephone, "");
                break;
            case "sms":
                Uri uriSms = Uri.parse(RtlConfig.smsUrl);
                Utils.traceFirebaseEvent("button_sms", "title", "sms");
                startExternalActivity(uriSms, "");
                break;
            case "twitter":
                Uri uriTwitter = Uri.parse(RtlConfig.twUrl);
                Utils.traceFirebaseEvent("button_twitter", "title", "twitter");
                startExternalActivity(uriTwitter, " (twitter)");
                break;
            case "instagram":
                Uri uriInstagram = Uri.parse(RtlConfig.igUrl);
                Utils.traceFirebaseEvent("button_instagram", "title", "instagram");
                startExternalActivity(uriInstagram, " (instagram)");
                break;
            case "telegram":
                Uri uriTelegramMessenger = Uri.parse(RtlConfig.tgUrl);
                Utils.traceFirebaseEvent("button_telegram", "title", "telegram");
                startExternalActivity(uriTelegramMessenger, " (telegram)");
                break;
        }
    }

    /**
     * Opens the URI with ACTION_VIEW. Any launch exception, such as no app being able to handle
     * it, is logged and turned into a long toast.
     */
    public void startExternalActivity(Uri uri, String messageSuffix) {
        Intent webIntent;
        try {
            webIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(webIntent);
        } catch (Exception webIntentException) {
            Log.e("ZZZ", webIntentException.getMessage());
            // Uses the application context, so the toast can still show after this activity
            // finishes.
            Toast.makeText(RTL1025.applicationContext, getString(R.string.need_application) + messageSuffix, Toast.LENGTH_LONG).show();
        }
    }

    public void loginRegister(View v) {
        Uri uri = Uri.parse(RtlConfig.WebSiteUserRegistration);
        Intent webIntent;
            try {
                webIntent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(webIntent);
            } catch (Exception webIntentException) {
                Log.e("ZZZ", webIntentException.getMessage());
                Toast.makeText(RTL1025.applicationContext, getString(R.string.error_register_webpage), Toast.LENGTH_LONG).show();
            }

    }

    public void loginSubmit(View v) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        // Both fields have to be non-empty. Otherwise only a toast is shown and the screen stays
        // open.
        if (username.equals("") || password.equals("")) {
            Toast.makeText(RTL1025.applicationContext, getString(R.string.required_username_password), Toast.LENGTH_LONG).show();
        } else {
            // The screen closes right after the call, whatever User.login ends up doing.
            User.login(username, password);
            exitNicely();
        }
    }

    public void logoutSubmit(View v) {
        User.logout();
        exitNicely();
    }

    /**
     * Posts finish() 500 ms later on the looper of the calling thread, so the screen stays up
     * briefly before it closes.
     */
    public void exitNicely() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 500);
    }
}
