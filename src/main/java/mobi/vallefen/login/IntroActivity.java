/*
 * Builds the intro slide pager from two string arrays and connects the two buttons so that each
 * starts its own screen.
 */
package mobi.vallefen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;

import mobi.vallefen.R;
import mobi.vallefen.adapters.SliderAdapter;
import mobi.vallefen.register.RegisterActivity;

/**
 * First screen without a stored session: slides about the app, then login or sign-up. It stays
 * below both, so back returns to the slides.
 */
public class IntroActivity extends AppCompatActivity {
    ViewPager introViewPager;
    Button loginButton;
    Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        introViewPager = findViewById(R.id.introViewPager);
        // Headers and descriptions come from two separate string arrays and are passed as parallel
        // lists in resource order, so a slide added to one array needs its entry in the other.
        introViewPager.setAdapter(new SliderAdapter(this,
                Arrays.asList(getResources().getStringArray(R.array.login_intro_headers)),
                Arrays.asList(getResources().getStringArray(R.array.login_intro_descriptions))));

        loginButton = findViewById(R.id.loginButton);
        registerButton = findViewById(R.id.registerButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // A plain start with no flags and no finish, so each tap pushes a new
                // LoginActivity on top of this one.
                startActivity(new Intent(IntroActivity.this, LoginActivity.class));
            }
        });

        registerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                // The same pattern as login: this activity stays underneath RegisterActivity.
                startActivity(new Intent(IntroActivity.this, RegisterActivity.class));
            }
        });
    }
}
