/*
 * Shows a splash screen for 900 ms, then opens IntroActivity, or opens MainActivity with the saved
 * token set on RestClient when a token and a non-empty name are stored. Meanwhile it reads any
 * incoming app link and stores three numbers from its last path segment under al_b, al_l and al_z.
 * Both targets clear the task, so back cannot return to the splash.
 */
package mobi.vallefen.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.Timer;
import java.util.TimerTask;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.helpers.RestClient;

public class SplashActivity extends AppCompatActivity {
    SharedPreferences sharedPreferences;

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        sharedPreferences = getSharedPreferences(getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);

        // Forces the light theme for the whole app before any later screen opens.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Any missing piece (token absent or null, name absent or empty) sends the user to the
        // intro screen; only a full session skips it.
        if(!sharedPreferences.contains("token") || sharedPreferences.getString("token", null)==null || !sharedPreferences.contains("name") || sharedPreferences.getString("name", "").equals("")){
            Timer _timer = new Timer();
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, IntroActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }
            }, 900);
        }else{
            // Restores the saved session so requests made from MainActivity carry the token.
            RestClient.setToken(sharedPreferences.getString("token", ""));
            Timer _timer = new Timer();
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }, 900);
        }

        // Runs at once in onCreate, so the link values are stored before the 900 ms timer opens
        // the next screen.
        parseAppLink();
    }

    /**
     * Expects the last path segment to hold three comma-separated numbers; for example
     * "45.5,13.2,8" stores al_b 45.5, al_l 13.2 and al_z 8.0, while any other count of parts is
     * ignored.
     */
    public void parseAppLink(){
        Intent intent = getIntent();
        intent.getAction();
        Uri data = intent.getData();

        if(data!=null){
            String queryParams = data.getLastPathSegment();
            if(queryParams!=null){
                String[] queryArray = queryParams.split(",");
                if(queryArray.length==3){
                    // A non-numeric part makes the segment ignored and previous values remain.
                    float b, l, z;
                    try {
                        b = Float.parseFloat(queryArray[0]);
                        l = Float.parseFloat(queryArray[1]);
                        z = Float.parseFloat(queryArray[2]);
                    } catch (NumberFormatException e) {
                        return;
                    }
                    // All three old values are removed first and then replaced together, so the
                    // stored values always come from one link.
                    if(sharedPreferences.contains("al_b")) sharedPreferences.edit().remove("al_b").apply();
                    if(sharedPreferences.contains("al_l")) sharedPreferences.edit().remove("al_l").apply();
                    if(sharedPreferences.contains("al_z")) sharedPreferences.edit().remove("al_z").apply();
                    sharedPreferences.edit().putFloat("al_b",b).apply();
                    sharedPreferences.edit().putFloat("al_l",l).apply();
                    sharedPreferences.edit().putFloat("al_z",z).apply();
                }
            }
        }
    }
}
