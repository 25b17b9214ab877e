/*
 * Collects the doctor's email and password, saves the trimmed email, and posts both as a JSON body
 * to doctor/login under the "login" tag; the sign-up link opens doctor_sign_up instead.
 */
package mobileApp.codegreen.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doctor login. The reply is handled by APIServices under the "login" tag: OK stores the token and
 * opens loadingScreen, FAIL shows the server's message.
 */
public class login extends AppCompatActivity {
    EditText email, password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        Button loginButton = findViewById(R.id.loginButton);
        TextView signUp = findViewById(R.id.signUpLink);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed once, so the saved email and the posted email are the same string; the
                // password is sent exactly as typed.
                String email1 = email.getText().toString().trim();
                try {
                    // MyIntentService compares this with the email of NEW_DOCTOR_LOGIN.
                    PreferenceUtils.save(email1, "email", login.this);
                    // The email is already saved at this point, so if building the body fails, the
                    // email stays stored even though nothing is posted.
                    JSONObject body = new JSONObject();
                    body.put("email", email1);
                    body.put("password", password.getText().toString());
                    // The header is empty because no token exists before login; the token arrives
                    // in the reply.
                    commonClass.apiIntegration("POST", login.this, "doctor/login", body.toString(), "", "login");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(login.this, doctor_sign_up.class));
            }
        });
    }
}
