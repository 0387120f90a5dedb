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
 * In the windows over the keyboard's (settings pages, dialogs): tap: falls back to them,
 * slider:&lt;title&gt;=&lt;fraction&gt; taps the slider under a title at that fraction of its track, field:&lt;hint&gt;
 * focuses a field so that type: goes through the keyboard into it, back presses Back; -Dpick=&lt;file&gt; answers a
 * picker the app asks for. Toasts are printed as they show.
 * hold:&lt;bar item&gt; long-presses a bar item; shot:&lt;name&gt; saves &lt;name&gt;.png (and &lt;name&gt;-settings.png) at that step.
 * touch:keyboard|settings:&lt;x&gt;,&lt;y&gt; touches that point of the picture (pixels); drag:keyboard|settings:&lt;x&gt;,&lt;y&gt;,&lt;x2&gt;,&lt;y2&gt; drags.
 * -Dfield=password|email|nolearn|image gives a field of that kind (image: takes images, printed as received);
 * -Dmic=&lt;16 kHz 16-bit mono WAV&gt; is what the microphone and the system's speech recogniser hear.
 * Prints the field's text and saves target/host/keyboard.png (the keyboard's window, with what the app adds to it) and
 * settings.png of the newest window over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = {HostMediaExtractor.class, HostSoundPool.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostRunner {
    @Test
    public void run() throws Exception {
        Host h = new Host(Boolean.getBoolean("singleline"), System.getProperty("field"));
        if (System.getProperty("mic") != null) Host.mic(System.getProperty("mic"));
        String steps = System.getProperty("steps", "");
        try {
            for (String s : steps.split(";")) {
                if (s.isEmpty()) continue;
                h.step(s);
                System.out.println("after " + s + ": " + h.text());
            }
            System.out.println("field: " + h.text());
        } finally {   // the pictures show where a step failed too
            System.out.println("keyboard: " + Host.png(h.input.getRootView(), "keyboard.png"));
            if (!h.windows().isEmpty()) System.out.println("settings: " + Host.png(h.windows().get(0), "settings.png"));
        }
    }
}
