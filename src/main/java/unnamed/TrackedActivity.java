package unnamed;

import android.support.v7.app.AppCompatActivity;

import com.iflytek.idata.IFlyCollector;

/**
 * Reports each screen's resume and pause to the analytics SDK.
 */
public class TrackedActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        IFlyCollector.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IFlyCollector.onPause(this);
    }
}
