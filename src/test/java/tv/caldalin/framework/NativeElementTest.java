/*
 * Renders a real native element in native graphics mode and drives it through its methods by name,
 * as native code would. A button created through the bridge is measured, drawn into a pixel array,
 * clicked with D-pad key events, focused and unfocused, and finally destroyed, which detaches its
 * view. A "cast-button" element is checked only for drawing something visible. The view is read
 * from NativeElement's private "view" field so a click listener and focus state can be checked.
 */
package tv.caldalin.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NativeElementTest {
    /** Calls a @UsedByNative method, as the native side does. */
    private static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first method declared on the target's own class whose name and argument count
        // match. Parameter types are not checked.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // Each test must assign controller, or this fails.
        controller.destroy();
    }

    @Test
    public void buttonIsDrawnMeasuredAndClicked() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ExtendedStarboardBridge bridge = (ExtendedStarboardBridge) controller.get().getStarboardBridge();
        Object button = call(bridge, "createNativeElement", "button");
        Field viewField = NativeElement.class.getDeclaredField("view");
        viewField.setAccessible(true);
        View view = (View) viewField.get(button);
        // A one-element array lets the lambda record the click.
        boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);

        int[] size = ((int[]) call(button, "getMeasuredSize")).clone();
        // A zero width or height would make drawView return no pixels, so both must be positive.
        assertTrue(Arrays.toString(size), size[0] > 0 && size[1] > 0);
        int[] pixels = (int[]) call(button, "drawView", size[0], size[1]);
        // drawView returns one int per pixel, width times height. Any non-zero entry shows
        // something was drawn.
        assertEquals(size[0] * size[1], pixels.length);
        assertTrue(Arrays.stream(pixels).anyMatch(p -> p != 0));

        // Action 0 is KeyEvent.ACTION_DOWN and 1 is ACTION_UP. Both must be handled, and the pair
        // must fire the click listener.
        assertEquals(true, call(button, "dispatchKeyEvent", 0, KeyEvent.KEYCODE_DPAD_CENTER, false, 0, 0L));
        assertEquals(true, call(button, "dispatchKeyEvent", 1, KeyEvent.KEYCODE_DPAD_CENTER, false, 0, 0L));
        assertTrue(clicked[0]);

        // A second focus(true) keeps the focus; only false clears it.
        // A set-top box has no touch mode; Robolectric's window stays in it.
        view.setFocusableInTouchMode(true);
        call(button, "dispatchFocusEvent", true);
        call(button, "dispatchFocusEvent", true);
        assertTrue(view.isFocused());
        call(button, "dispatchFocusEvent", false);
        assertFalse(view.isFocused());

        // The Cast button has no routes: it still shows, as a plain square.
        Object cast = call(bridge, "createNativeElement", "cast-button");
        int[] castSize = ((int[]) call(cast, "getMeasuredSize")).clone();
        // Even with no routes, the cast button must draw at least one non-zero pixel at its
        // measured size.
        assertTrue(Arrays.stream((int[]) call(cast, "drawView", castSize[0], castSize[1])).anyMatch(p -> p != 0));
        call(bridge, "destroyNativeElement", button);
        // Destroying the element must remove its view from the hierarchy.
        assertEquals(null, view.getParent());
    }
}
