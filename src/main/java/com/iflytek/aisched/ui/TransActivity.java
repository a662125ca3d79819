/*
 * Shows a full-screen black view for 400 ms, then starts LoaderPreloadIDActivity with no
 * transition animation and finishes itself, so the user sees only a short blank screen before that
 * activity.
 */
package com.iflytek.aisched.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.velnelix.sightp.garretix30.Activity.LoaderPreloadIDActivity;

import unnamed.TrackedActivity;

public class TransActivity extends TrackedActivity {
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        View view = new View(TransActivity.this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.BLACK);
        setContentView(view);

        // Posted on the main thread; onDestroy removes it, so the launch does not happen after
        // this activity is gone.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(TransActivity.this, LoaderPreloadIDActivity.class);
                startActivity(intent);
                // Zero for both enter and exit animations suppresses the switch effect, so the
                // black screen cuts straight to the next activity.
                TransActivity.this.overridePendingTransition(0,0);
                TransActivity.this.finish();
            }
        }, 400);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
