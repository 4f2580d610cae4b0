/*
 * Shows the main screen and starts NewListActivity whenever btnNewList is tapped.
 */
package com.welsator.bryan.listmaker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/** The main screen: opens a new list. NewListActivity returns here after Save, Back and Up. */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btnNewList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An explicit intent built from the tapped view's context, so only NewListActivity
                // can receive it.
                startActivity(new Intent(v.getContext(), NewListActivity.class));
            }
        });
    }
}
