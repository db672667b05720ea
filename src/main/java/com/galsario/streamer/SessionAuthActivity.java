package com.galsario.streamer;

import android.os.Bundle;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Full-screen form of the incoming-session prompt (PermissionNotification's full-screen intent).
 * It shows the request text from the "displayName" extra and answers with the same broadcasts as
 * the notification's Accept and Reject actions.
 */
public class SessionAuthActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_auth);
        ((TextView) findViewById(R.id.session_auth_message)).setText(getIntent().getStringExtra("displayName"));
        findViewById(R.id.session_auth_accept).setOnClickListener(v -> answer("com.galsario.streamer.action.PERMISSION_ACCEPT"));
        findViewById(R.id.session_auth_reject).setOnClickListener(v -> answer("com.galsario.streamer.action.PERMISSION_CANCEL"));
    }

    private void answer(String action) {
        LOG.trace("action:{}", action);
        sendBroadcast(new Intent().setPackage(getPackageName()).setAction(action));
        finish();
    }
}
