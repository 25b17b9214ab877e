/*
 * Shows the terms layout, and its back button finishes the activity and returns to the previous
 * screen on the back stack. attachBaseContext wraps the base context with
 * CalligraphyContextWrapper so that library's font handling applies to this activity's views.
 */
package mobileApp.codegreen.app;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class terms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
        Button prev= findViewById(R.id.back);

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                terms.this.finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
