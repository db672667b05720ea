package com.galsario.streamer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploy screen: the toolbar as action bar and PortalDeployFragment in R.id.container. The
 * fragment opens its help page in the same container and leaves for MainActivity on success.
 */
public class PortalActivity extends AppCompatActivity {
    private final Logger logger = LoggerFactory.getLogger("ST-SRS");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.trace("");
        setContentView(R.layout.activity_portal);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // After a re-creation the fragment manager restores the fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, new PortalDeployFragment(), PortalDeployFragment.TAG)
                    .commit();
        }
    }
}
