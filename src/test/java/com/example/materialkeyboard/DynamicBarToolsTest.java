/*
 * Checks the suggestion-bar pills built from typed text: a calculator result, the calculator's
 * on/off switch, a modulo result and a temperature conversion. Each test types into a fresh
 * ToolsTestIme and searches the bar for a pill by label substring.
 */
package com.example.materialkeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicBarToolsTest {

    @Test
    public void typedSumOffersItsResultInTheBar() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("12*3=");
        TextView pill = ime.barItem("= 36");
        assertNotNull(ime.barTexts().toString(), pill);
        pill.performClick();
        // Clicking the pill appends the result after a space and keeps the typed expression.
        assertEquals("12*3= 36", ime.text());
    }

    @Test
    public void inlineCalculatorSwitchOffHidesTheResult() {
        ToolsTestIme ime = ToolsTestIme.start();
        com.example.materialkeyboard.InlineCalculatorHelper.setEnabled(ime, false);
        try {
            ime.type("12*3=");
            // "36" is searched as a substring, so no pill that holds the result in any form may
            // appear.
            assertNull(ime.barItem("36"));
        } finally {
            com.example.materialkeyboard.InlineCalculatorHelper.setEnabled(ime, true);   // the switch is cached in a static
        }
    }

    @Test
    public void typedModuloOffersTheRemainder() {
        ToolsTestIme ime = ToolsTestIme.start();
        // 7 % 3 leaves a remainder of 1.
        ime.type("7%3=");
        assertNotNull(ime.barTexts().toString(), ime.barItem("= 1"));
    }

    @Test
    public void belowZeroTemperatureConvertsWithItsSign() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("suhu -5c");
        // −5 °C × 9/5 + 32 = 23 °F, so the minus sign must be read as part of the number.
        assertNotNull(ime.barTexts().toString(), ime.barItem("23\u00B0F"));
    }
}
