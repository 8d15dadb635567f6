/*
 * Checks that each of the six languages picked in the menu is stored as its code and relabels the
 * main screen, the R strings and the agreement, and that its code is appended to the privacy link.
 * It also checks that the automatic choice follows the device locale, falling back to English. The
 * picker loop finds rows by the Russian source texts passed through Localization.t, so the same
 * taps work whichever language is active.
 */
package com.valrorio.speedtest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.valrorio.speedtest.Harness.*;
import static org.junit.Assert.*;

/** The language and region picker, and the automatic choice. */
@RunWith(StubbedRunner.class)
public class LanguageTest {
    /** Name in the picker, code, the Start button, the agreement's first line. */
    private static final String[][] LANGUAGES = {
        {"Українська", "uk", "Почати тест", "DSVL Speedtest: Угода користувача"},
        {"English", "en", "Start test", "DSVL Speedtest: User Agreement"},
        {"Русский", "ru", "Начать тест", "DSVL Speedtest: Пользовательское соглашение"},
        {"Polski", "pl", "Rozpocznij test", "DSVL Speedtest: Umowa użytkownika"},
        {"Deutsch", "de", "Test starten", "DSVL Speedtest: Nutzungsvereinbarung"},
        {"Español", "es", "Iniciar prueba", "DSVL Speedtest: Acuerdo de usuario"},
    };

    /**
     * The source text is passed through Localization.t for this activity, so the label tapped is
     * the one currently on screen.
     */
    private static void open(ActivityController<MainActivity> app, String text) throws Exception {
        tap(app, Localization.t(app.get(), text));
    }

    @Test public void aPickedLanguageReopensTheScreenWithItsTextsAgreementAndLink() throws Exception {
        ActivityController<MainActivity> app = launch(true);
        // The first, English screen is kept to tell later whether the short-test string really
        // changed language.
        String english = screen(app);
        for (String[] language : LANGUAGES) {
            tap(app, "☰");
            open(app, "Язык и регион");
            tap(app, language[0]);
            // A second settle gives the screen reopened in the new language time to finish before
            // it is read.
            Device.settle(app.get());
            assertEquals(language[1], prefs().getString("language", ""));
            String screen = screen(app);
            assertTrue(screen, screen.contains("[" + language[2] + "]"));
            // The R strings come in that language too.
            String shortTest = app.get().getString(R.string.short_test);
            // The R string must follow the Start button, and it may appear on the English screen
            // only when English is picked; for "de" the German text must be absent from the
            // English screen.
            assertTrue(screen.contains("] " + shortTest) && (language[1].equals("en") == english.contains(shortTest)));
            tap(app, "☰");
            open(app, "О приложении");
            open(app, "Пользовательское соглашение · 15.10.2026");
            assertTrue(dialog(), dialog().contains(" | " + language[3] + " "));
            open(app, "Политика конфиденциальности");
            // started() removes the privacy intent, so each round sees only its own link ending in
            // the language code.
            assertEquals("https://speed.example/privacy.html?lang=" + language[1], started().getDataString());
            // The first Close dismisses the agreement and the second the About dialog, which
            // returns to the main screen for the next round.
            open(app, "Закрыть");
            open(app, "Закрыть");
        }
    }

    @Test public void automaticFollowsTheDeviceLanguageWhenItIsOneOfTheSixElseEnglish() throws Exception {
        // French is not one of the six, so the screen falls back to English while the picker still
        // names France as the region.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        ActivityController<MainActivity> app = launch(true);
        assertTrue(screen(app).contains("[Start test]"));
        tap(app, "App menu");
        tap(app, "Language and region");
        assertTrue(dialog(), dialog().startsWith("Language and region · France | (•) Automatic | English"));

        // German with an Austrian region, so the texts switch to German and the About dialog names
        // the device region.
        RuntimeEnvironment.setQualifiers("de-rAT");
        // A fresh launch is needed to pick up the new qualifiers.
        app = launch(true);
        assertTrue(screen(app).contains("[Test starten]"));
        tap(app, "App-Menü");
        tap(app, "Über die App");
        assertTrue(dialog(), dialog().contains("Geräteregion: Österreich"));
    }
}
