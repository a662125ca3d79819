/*
 * Adds a star toggle to a web content page for the id passed in "tag_content_id". On open, the
 * icon shows UserSession.isStarred. Each tap flips the stored state, updates the icon, increments
 * TabSched.sResumeMarker and tracks event "sc_3" with the id.
 */
package com.iflytek.aisched.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.iflytek.aisched.R;

import java.util.HashMap;
import java.util.Map;

import unnamed.DensityUtil;
import unnamed.EventTracker;
import unnamed.UserSession;

public class SchedContentActivity extends WebActivity {
    private String contentId;
    private ImageView starView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The icon is a 20dp square with a 12dp right margin, added at index 0 so it sits first in
        // llTabRight.
        int wh = DensityUtil.dp2px(20.0F);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(wh, wh);
        layoutParams.rightMargin = DensityUtil.dp2px(12.0F);
        starView = new ImageView(this);

        contentId = getIntent().getStringExtra("tag_content_id");

        updateStarIcon(UserSession.isStarred(contentId));
        starView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        llTabRight.addView(starView, 0, layoutParams);
        starView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read again from UserSession on each tap rather than kept here, so
                // the toggle always starts from what is stored.
                boolean starred = UserSession.isStarred(contentId);
                if (starred) {
                    UserSession.removeStar(contentId);
                } else {
                    UserSession.addStar(contentId);
                }
                starred = !starred;
                updateStarIcon(starred);

                // Incremented on every toggle, whether the item is being starred or unstarred.
                TabSched.sResumeMarker ++;
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", contentId);
                EventTracker.trackEvent("sc_3", params);
            }
        });
    }

    private void updateStarIcon(boolean selected) {
        int res = 0;
        if (selected) {
            res = R.mipmap.ic_star_select;
        } else {
            res = R.mipmap.ic_star_unselect;
        }
        starView.setImageResource(res);
    }
}
