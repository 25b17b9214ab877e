/*
 * Splash screen: with a non-empty stored token it posts that token to doctor/verifylogin through
 * commonClassHelper, and otherwise it opens login. Back sends the user to the home screen instead
 * of leaving.
 */
package mobileApp.codegreen.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class loadingScreen extends AppCompatActivity {
    commonClass commonClassHelper = new commonClass();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading_screen);
            if ((PreferenceUtils.getToken(this) != null) && !PreferenceUtils.getToken(this).isEmpty()) {
                String tok = PreferenceUtils.getToken(loadingScreen.this);
                // The token itself is the request body, and the phone slot is left empty.
                this.commonClassHelper.apiIntegration("POST", this, "doctor/verifylogin", tok,"", "loadingScreeen");
            }
            else{
                Intent changeLogin = new Intent(loadingScreen.this, login.class);
                startActivity(changeLogin);
            }

    }

    @Override
    public void onBackPressed() {
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }
}
