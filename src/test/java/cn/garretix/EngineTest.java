/*
 * Robolectric tests that load the garretix native library and exercise the Java wrappers around
 * it. They cover GarreTixDictionary's typed setters and getters, retyping and key iteration, the
 * defaults of MessageClient and Service, StreamService calls, and PlayerView's two-finger
 * gestures. The gesture test overrides queueEvent to collect Runnables in a list, so their
 * captured values can be inspected before they are run on the test thread.
 */
package cn.garretix;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.garretix.player.OnReceivedCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine-side Java against the native stand-in (stubs/native/garretix).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static {
        // Loaded in the static initializer so the native methods are linked before any test builds
        // a wrapper.
        System.loadLibrary("garretix");
    }

    @Test
    public void dictionaryRoundTripsEveryTypeAndLoopsOverItsKeys() {
        GarreTixDictionary dictionary = new GarreTixDictionary();
        dictionary.setInt32("i", 7);
        dictionary.setFloat("f", 1.5f);
        dictionary.setString("s", "大会");
        BufferVariant image = new BufferVariant(new byte[]{1, 2, 3}, 3, BufferVariantType.Image);
        dictionary.setBufferVariant("b", image);
        // Released right after it is stored; the checks on "b" below expect the dictionary's entry
        // to still be there.
        image.release();

        assertEquals(4, dictionary.size());
        assertEquals(7, dictionary.getInt32("i"));
        // The delta of 0 demands an exact match, which works because 1.5 is exactly representable
        // as a float.
        assertEquals(1.5f, dictionary.getFloat("f"), 0);
        assertEquals("大会", dictionary.getString("s"));
        assertTrue(dictionary.isBufferVariant("b"));
        assertNotNull(dictionary.getBufferVariant("b"));
        assertTrue(dictionary.isInt32("i") && dictionary.isFloat("f") && dictionary.isString("s"));
        // Type checks are strict: an int key is not a string, and a missing key has no type.
        assertFalse(dictionary.isString("i") || dictionary.isInt32("missing"));
        assertNull(dictionary.getString("missing"));

        // Storing a string under the existing int key "i" retypes that entry in place, so the size
        // stays 4.
        dictionary.setString("i", "now a string");
        assertEquals(4, dictionary.size());
        assertFalse(dictionary.isInt32("i"));
        assertEquals("now a string", dictionary.getString("i"));

        // loopReset must come before loopNextKey, and iteration stops at null. The expected order
        // is the insertion order, and "i" keeps its first slot after being retyped.
        dictionary.loopReset();
        List<String> keys = new ArrayList<>();
        for (String key = dictionary.loopNextKey(); key != null; key = dictionary.loopNextKey()) {
            keys.add(key);
        }
        assertEquals("[i, f, s, b]", keys.toString());
    }

    @Test
    public void messageClientWaitsForRouteCenterAndServicesFallBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerView view = new PlayerView(activity);
        // create is expected to return null here, not a client.
        assertNull(MessageClient.create(view, "app", new OnReceivedCallback() {
            @Override
            public void onReceived(String from, Message message) {
            }
        }));

        // An empty anonymous subclass. Even after setServiceType("tracker"), the getters are
        // expected to return the defaults: id 0, "Unknown" and an empty description.
        Service service = new Service() {
        };
        service.setServiceType("tracker");
        assertEquals(0, service.getServiceId());
        assertEquals("Unknown", service.getServiceType());
        assertEquals("", service.getServiceDesc());

        StreamService stream = new StreamService();
        stream.start();
        // The frame is a 16-byte buffer (2 * 2 * 4), passed between start and stop.
        stream.updateFrame(new byte[2 * 2 * 4], 1, 2, 2);
        stream.setOrientation(90);
        // Setting 90 does not change what getOrientation reports, which stays 0.
        assertEquals(0, stream.getOrientation());
        assertEquals(0, stream.getCameraType());
        stream.stop();
    }

    /**
     * Builds a two-pointer event: pointer 0 is fixed at (100, 100), pointer 1 is at (x1, y1), and
     * both have pressure 1.
     */
    private static MotionEvent twoFingers(int action, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].pressure = 1;
        }
        coords[0].x = 100;
        coords[0].y = 100;
        coords[1].x = x1;
        coords[1].y = y1;
        long now = SystemClock.uptimeMillis();
        // The remaining arguments are metaState 0, buttonState 0, x and y precision 1, and
        // deviceId, edgeFlags, source and flags all 0.
        return MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void twoFingerRotateAndMoveQueueEngineCalls() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Runnable> queued = new ArrayList<>();
        PlayerView view = new PlayerView(activity) {
            @Override
            public void queueEvent(Runnable r) {
                queued.add(r);
            }
        };
        activity.setContentView(view);
        // Idling the main looper attaches the view and lays it out before any touch is sent.
        shadowOf(Looper.getMainLooper()).idle();

        // Pointer index 1 is shifted into the action bits: the second finger lands at (200, 100),
        // 100 px to the right of finger 0.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 100));
        // Finger 1 turns 0.5 rad around finger 0 and the pair's focus moves.
        view.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE,
                100 + 100 * (float) Math.cos(0.5), 100 + 100 * (float) Math.sin(0.5)));

        Runnable rotate = null;
        Runnable move = null;
        // Each Runnable is identified by the name prefix of its anonymous class inside the
        // listener classes.
        for (Runnable r : queued) {
            String name = r.getClass().getName();
            if (name.startsWith(PlayerView.class.getName() + "$RotateGestureListener")) {
                rotate = r;
            } else if (name.startsWith(PlayerView.class.getName() + "$MoveGestureListener")) {
                move = r;
            }
        }
        assertNotNull(rotate);
        assertNotNull(move);
        // The rotate Runnable carries the angle in its first finger's pressure field. Moving (200,
        // 100) to (100 + 100cos0.5, 100 + 100sin0.5) turns it 0.5 rad about (100, 100).
        assertEquals(0.5f, fingers(rotate)[0].pressure, 0.001f);
        // The focus moves, so x differs from xPrevious: the midpoint x goes from 150 to (100 +
        // 187.76) / 2 ≈ 143.88.
        assertTrue(fingers(move)[0].x != fingers(move)[0].xPrevious);
        // Running them passes the captured values on to the engine; the test only requires that
        // this does not throw.
        for (Runnable r : queued) {
            r.run();
        }
    }

    private static PlayerView.TouchMoveFinger[] fingers(Runnable r) throws Exception {
        // An anonymous class keeps the captured local fingers in a field named val$fingers, which
        // is read here through reflection.
        Field field = r.getClass().getDeclaredField("val$fingers");
        field.setAccessible(true);
        return (PlayerView.TouchMoveFinger[]) field.get(r);
    }
}
