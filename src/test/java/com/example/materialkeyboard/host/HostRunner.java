package com.example.materialkeyboard.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the keyboard on a text field and plays the steps given in -Dsteps (separated by ";"),
 * e.g. {@code mvn -B test -Dtest=HostRunner -Dsteps="type:Hello world;longpress:e=é;tap:⌫"}.
 * Steps: tap:&lt;label|space&gt;, longpress:&lt;label&gt;[=&lt;alternate&gt;], type:&lt;text&gt;, wait:&lt;ms&gt;,
 * settings, route:&lt;key&gt;, bar:&lt;button description or text&gt;, tool:&lt;tools menu id&gt;, chip:&lt;panel text&gt;, swipe:&lt;panel text&gt;
 * (drags left from it), slide:&lt;px&gt; (on the space bar), copy:&lt;text&gt;, share:&lt;text&gt;. -Dsingleline=true gives a one-line field with a Send action.
 * Prints the field's text and saves target/host/keyboard.png (and settings.png).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRunner {
    @Test
    public void run() throws Exception {
        Host h = new Host(Boolean.getBoolean("singleline"));
        String steps = System.getProperty("steps", "");
        for (String s : steps.split(";")) {
            if (s.isEmpty()) continue;
            h.step(s);
            System.out.println("after " + s + ": " + h.text());
        }
        System.out.println("field: " + h.text());
        System.out.println("keyboard: " + Host.png(h.input, "keyboard.png"));
        if (h.settings != null)
            System.out.println("settings: " + Host.png(h.settings.getWindow().getDecorView(), "settings.png"));
    }
}
