/*
 * Tests currency detection, conversion pills in the suggestion bar, the split-bill pill and the
 * currency card, on a ToolsTestIme keyboard. The rate tests point WorldCurrencyRepository at a
 * LocalHttp server through a system property. They wait until a fetched rate shows through
 * convert, then type text and look up the bar pill by a substring of its label. The property is
 * cleared in finally so later tests read the default URL again.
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
public class CurrencyTest {

    @Test
    public void typedDollarsOfferRupiahAtTheServersRate() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            // Rates are quoted per 1 USD, so 10 USD × 15000 = 150000, shown as Rp150.000 with a
            // dot as the thousands separator.
            http.bodies.put("/v1/latest", "{\"base\":\"USD\",\"rates\":{\"IDR\":15000,\"EUR\":0.5,\"JPY\":100}}");
            System.setProperty(WorldCurrencyRepository.RATES_URL_PROPERTY, http.url());
            ToolsTestIme ime = ToolsTestIme.start();   // starting input refreshes the rates
            // The fetch started with input runs asynchronously, so each poll asks for a refresh
            // again and stops once 1 USD converts to exactly 15000.
            ToolsTestIme.await(() -> {
                WorldCurrencyRepository.refreshRatesIfDue(ime);
                return WorldCurrencyRepository.convert(ime, 1, "USD", "IDR") == 15000;
            });
            ime.type("10 usd");
            TextView pill = ime.barItem("(IDR)");
            assertNotNull(ime.barTexts().toString(), pill);
            assertEquals("💱 Rp150.000 (IDR)", pill.getText().toString());
            pill.performClick();
            assertEquals("Rp150.000", ime.text());
        } finally {
            System.clearProperty(WorldCurrencyRepository.RATES_URL_PROPERTY);
        }
    }

    @Test
    public void aCurrencyTheFeedLacksKeepsTheAppsRate() throws Exception {
        try (LocalHttp http = new LocalHttp()) {
            // This feed has no GBP entry, so converting GBP must use a rate the app already holds;
            // the expected $12.66 for 10 GBP does not come from this feed.
            http.bodies.put("/v1/latest", "{\"base\":\"USD\",\"rates\":{\"IDR\":15000,\"EUR\":0.8}}");
            System.setProperty(WorldCurrencyRepository.RATES_URL_PROPERTY, http.url());
            ToolsTestIme ime = ToolsTestIme.start();
            ToolsTestIme.await(() -> {
                WorldCurrencyRepository.refreshRatesIfDue(ime);
                // Waiting for EUR to read exactly 0.8 proves the fetched feed, not an earlier
                // rate, is in use.
                return WorldCurrencyRepository.convert(ime, 1, "USD", "EUR") == 0.8;
            });
            ime.type("10 gbp");
            assertNotNull(ime.barTexts().toString(), ime.barItem("💱 $12.66 (USD)"));
            // A currency with no rate at all gets no conversion.
            WorldCurrencyRepository.setTargetCurrencyCode(ime, "CHF");
            ime.type(" 10 usd");
            assertNotNull(ime.barTexts().toString(), ime.barItem("(EUR)"));
            assertNull(ime.barTexts().toString(), ime.barItem("(CHF)"));
        } finally {
            System.clearProperty(WorldCurrencyRepository.RATES_URL_PROPERTY);
        }
    }

    @Test
    public void amountsUnitsAndAliasesAreRead() {
        // "1,5jt" reads the comma as a decimal point and "jt" as a million, giving 1.5 × 1,000,000
        // = 1,500,000; rawMatch keeps "Rp 1,5jt" including its space.
        WorldCurrencyRepository.DetectedCurrency d = WorldCurrencyRepository.detectCurrencyInput("bayar Rp 1,5jt", "USD");
        assertEquals("IDR", d.currencyCode);
        assertEquals(1_500_000, d.amount, 0.001);
        assertEquals("Rp 1,5jt", d.rawMatch);
        // With no currency word or symbol, the second argument supplies the currency and
        // explicitUnit is false; the dot in "150.000" is read as a thousands separator.
        d = WorldCurrencyRepository.detectCurrencyInput("harga 150.000", "IDR");
        assertEquals(150_000, d.amount, 0.001);
        assertEquals(false, d.explicitUnit);
        assertEquals("EUR", WorldCurrencyRepository.detectCurrencyInput("12,50 euro", "IDR").currencyCode);
        // "kg" is not a currency unit, so detection returns null instead of a guessed currency.
        assertNull(WorldCurrencyRepository.detectCurrencyInput("berat 10 kg", "IDR"));
        // USD formatting groups thousands with a comma and keeps one decimal digit here: 1234.5
        // becomes $1,234.5.
        assertEquals("$1,234.5", WorldCurrencyRepository.formatWithSymbol(1234.5, "USD"));
    }

    @Test
    public void splitBillSharesTheAmount() {
        ToolsTestIme ime = ToolsTestIme.start();
        // "//4" splits the amount: 150000 / 4 = 37500, formatted as Rp37.500.
        ime.type("150000//4");
        TextView pill = ime.barItem("Patungan");
        assertNotNull(ime.barTexts().toString(), pill);
        assertEquals("👥 Patungan: Rp37.500 / org", pill.getText().toString());
        pill.performClick();
        assertEquals("Total Rp150.000 ÷ 4 orang = Rp37.500/orang", ime.text());
    }

    @Test
    public void kursPillOpensTheCurrencyTabOverAnOpenCard() {
        ToolsTestIme ime = ToolsTestIme.start();
        ime.type("10 usd");
        // Opening the calculator first checks that the Kurs pill takes over a card that is already
        // open.
        ToolsMenuHelper.executeTool(ime, "calc");   // another card is already open
        ToolsTestIme.settle();
        ime.barItem("Kurs").performClick();
        ToolsTestIme.settle();
        // pendingCardContent holds the currency card's view once the looper has settled.
        android.view.View card = FloatingDialogHelper.pendingCardContent;
        assertNotNull(card);
        android.widget.EditText amount = ToolsTestIme.findEditText(card, "Jumlah");
        assertEquals(android.view.View.VISIBLE, ((android.view.View) amount.getParent()).getVisibility());
        // Keys now go to the card's amount box, so the field keeps "10 usd" unchanged.
        ime.type("25");                              // keys now go to the card's amount box
        assertEquals("25", amount.getText().toString());
        assertEquals("10 usd", ime.text());
    }
}
