package zzrestmp;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.iflytek.aisched.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResInflateTmpTest {
    @Test
    public void inflateAll() throws Exception {
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        a.setTheme(R.style.AppTheme);
        LayoutInflater inf = LayoutInflater.from(a);
        int[] ls = {R.layout.activity_login, R.layout.activity_setting, R.layout.layout_item_recommend,
            R.layout.activity_web, R.layout.layout_error_page, R.layout.fragment_message,
            R.layout.layout_item_message_head, R.layout.layout_item_message_body, R.layout.fragment_mine,
            R.layout.fragment_sched, R.layout.fragment_sched_list, R.layout.activity_main,
            R.layout.layout_item_sched_title, R.layout.layout_item_sched_entry, R.layout.layout_item_sched_end};
        FrameLayout root = new FrameLayout(a);
        for (int l : ls) {
            View v = inf.inflate(l, root, false);
            assertNotNull(v);
        }
        assertEquals(2131492878, R.mipmap.ic_star_unselect);
        assertTrue(a.getResources().getDrawable(2131492878).getIntrinsicWidth() > 0);
        assertNotNull(a.getResources().getDrawable(R.drawable.bg_selector_star));
        for (int l : new int[]{R.layout.activity_main, R.layout.fragment_mine, R.layout.fragment_sched, R.layout.activity_setting}) {
            View v = inf.inflate(l, root, false);
            if (l == R.layout.activity_main) v.findViewById(R.id.tab_sched).setSelected(true);
            if (l == R.layout.activity_main) v.findViewById(R.id.message_badge).setVisibility(View.VISIBLE);
            v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            v.layout(0, 0, 480, 800);
            Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            v.draw(new android.graphics.Canvas(b));
            try (FileOutputStream o = new FileOutputStream("/tmp/resart/" + a.getResources().getResourceEntryName(l) + ".png")) {
                b.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        }
    }
}
