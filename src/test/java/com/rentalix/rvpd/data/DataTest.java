/*
 * Runs under Robolectric and checks the data layer against its real resources: table loading and
 * key matching, the verb adapter's prefix search, typed settings, per-language favourites, Base64
 * decoding and the integrity guard. The stores and language selection are static, so setUp points
 * SettingsStore at the test application and resets the language flags before each test. Tests then
 * change LanguageSettings themselves to pick which table or favourites list the shared code sees.
 */
package com.rentalix.rvpd.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Process;

import com.rentalix.rvpd.Start;
import com.rentalix.rvpd.security.IntegrityGuard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The rules that the jobs rest on: tables, search, settings, favourites, decoding, the guard. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private Context context;

    @Before
    public void setUp() {
        // Settings and favourites are read through this static context, so it must be set before
        // any store call.
        context = RuntimeEnvironment.getApplication();
        SettingsStore.context = context;
        // Tests change these statics, so each test starts again in language 0 and the non-Russian
        // direction.
        LanguageSettings.russian = false;
        LanguageSettings.language = 0;
    }

    /**
     * Returns a mutable ArrayList because matchEntries and saveFavorites take ArrayList, not List.
     */
    private static ArrayList<String> keys(String... keys) {
        return new ArrayList<>(Arrays.asList(keys));
    }

    @Test
    public void everyTableHasEvenRowsAndNoEmptyHeader() throws Exception {
        // Expected field count per table: the three language tables have 5 fields, the
        // Russian-direction table has 7.
        int[] fields = {5, 5, 5, 7};
        for (int table = 0; table < 4; table++) {
            // Table 3 is language 0 with the Russian flag set; tables 0 to 2 are languages 0 to 2
            // without it.
            LanguageSettings.language = table % 3;
            LanguageSettings.russian = table == 3;
            for (String[] row : TableLoader.loadTable(context)) {
                assertEquals(fields[table], row.length);
                assertFalse(row[1].isEmpty());
                // The first field must parse as a long, or parseLong throws and fails the test.
                Long.parseLong(row[0]);
            }
        }
    }

    @Test
    public void matchEntriesCopiesTheRowsOfTheKeysInTableOrder() throws Exception {
        String[][] table = TableLoader.loadTable(context);
        ArrayList<String[]> output = new ArrayList<>();
        // A key is the row's first field joined to its second, so "2do" matches row {"2", "do",
        // ...}; "99be" matches no row and is dropped, and the results follow table order, not key
        // order.
        TableLoader.matchEntries(table, keys("2do", "1be", "99be"), output);
        assertEquals(2, output.size());
        assertEquals("be", output.get(0)[1]);
        assertEquals("do", output.get(1)[1]);

        // The output list is cleared on each call, and a repeated key still yields one row per
        // match.
        TableLoader.matchEntries(table, keys("1be", "1be"), output);
        assertEquals(2, output.size());
        TableLoader.matchEntries(table, keys(), output);
        assertEquals(0, output.size());

        // Each row is copied whole, whatever the first row's length.
        String[][] ragged = {{"1", "be", "x"}, {"2", "do"}, {"3", "go", "a", "b"}};
        TableLoader.matchEntries(ragged, keys("2do", "3go"), output);
        assertArrayEquals(ragged[1], output.get(0));
        assertArrayEquals(ragged[2], output.get(1));
    }

    @Test
    public void findPositionFindsTheFirstPrefixAndFallsBackInFavourites() throws Exception {
        VerbsAdapter adapter = new VerbsAdapter(context);
        adapter.reload(false);
        adapter.resumeUpdates();
        // Position 17 is the first row whose word starts with "re"; a blank or unmatched prefix
        // gives -1.
        assertEquals(17, adapter.findPosition("re"));
        assertEquals(-1, adapter.findPosition("  "));
        assertEquals(-1, adapter.findPosition("xyz"));

        FavoritesStore.saveFavorites(keys("2make", "1be"));
        // In favourites mode the list holds only the two saved keys in table order, so "make" sits
        // at 1 even though it was saved first.
        adapter.reload(true);
        adapter.resumeUpdates();
        assertEquals(1, adapter.findPosition("m"));
        // The test expects -2 for a prefix that is found only outside the favourites, and -1 for
        // one found nowhere.
        assertEquals(-2, adapter.findPosition("do"));
        assertEquals(-1, adapter.findPosition("xyz"));
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void settingsReadBackByTheDefaultsType() {
        // The type of the default chooses how the value is read, and a missing key returns the
        // default.
        assertEquals(5, SettingsStore.getSetting("20.3", 5));
        SettingsStore.setSetting("20.3", 12);
        SettingsStore.setSetting("2", true);
        SettingsStore.setSetting("x", "text");
        assertEquals(12, SettingsStore.getSetting("20.3", 0));
        assertEquals(true, SettingsStore.getSetting("2", false));
        assertEquals("text", SettingsStore.getSetting("x", ""));
        // "x" holds a string, so reading it with an int default gives back the default, 3.
        assertEquals(3, SettingsStore.getSetting("x", 3));
        assertEquals(false, SettingsStore.getSetting("missing", false));
    }

    @Test
    public void favouritesAreKeptPerDirectionAndLanguage() {
        FavoritesStore.setFavorite("1be", true);
        assertTrue(FavoritesStore.isFavorite("1be"));
        // Switching from language 0 to 1 hides the favourite, because each language keeps its own
        // list.
        LanguageSettings.language = 1;
        assertFalse(FavoritesStore.isFavorite("1be"));

        LanguageSettings.russian = true;
        FavoritesStore.setFavorite("1быть", true);
        // In the Russian direction, the favourite saved under language 1 is still seen after
        // switching to language 2.
        LanguageSettings.language = 2;
        assertTrue(FavoritesStore.isFavorite("1быть"));
        FavoritesStore.setFavorite("1быть", false);
        assertFalse(FavoritesStore.isFavorite("1быть"));
    }

    @Test
    public void headerKeysAreNeverStored() {
        // Keys that start with UNKNOWN_ID belong to header rows; setFavorite and saveFavorites
        // both skip them.
        FavoritesStore.setFavorite(VerbsAdapter.UNKNOWN_ID + "be", true);
        assertFalse(FavoritesStore.isFavorite(VerbsAdapter.UNKNOWN_ID + "be"));
        FavoritesStore.saveFavorites(keys(VerbsAdapter.UNKNOWN_ID + "do", "2do"));
        assertEquals(keys("2do"), FavoritesStore.loadFavorites());
    }

    @Test
    public void base64DecodesAcrossLineBreaksAndRefusesBadInput() {
        // Line breaks between groups are ignored, while a length that is not a whole group, as in
        // "aGVsb", throws.
        byte[] decoded = Base64Decoder.decodeBase64("aGVsbG8g\nd29ybGQ=\n".getBytes(StandardCharsets.US_ASCII));
        assertArrayEquals("hello world".getBytes(StandardCharsets.US_ASCII), decoded);
        assertThrows(IllegalArgumentException.class,
                () -> Base64Decoder.decodeBase64("aGVsb".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void guardAsksForTheProcesssEndOnAnotherIdentity() throws Exception {
        Resources base = context.getResources();
        // The wrapper reports a package name and app name that differ from the real app, so both
        // checks should see a mismatch.
        IntegrityGuard.captureIdentity(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "org.example.other";
            }

            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "Another Verb App";
                    }
                };
            }
        });
        ProcessKiller.killing = false;
        IntegrityGuard.verifyPackageName();
        // A mismatch sets ProcessKiller.killing and kills this process's pid.
        assertTrue(ProcessKiller.killing);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ProcessKiller.killing = false;
        IntegrityGuard.verifyAppName();
        assertTrue(ProcessKiller.killing);

        Start.launch();
        ShadowProcess.clearKilledProcesses();
        // Under the test runner the signature check ends the process, unless the app is flagged as
        // debuggable.
        IntegrityGuard.verifySignature(context);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        ShadowProcess.clearKilledProcesses();
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        IntegrityGuard.verifySignature(context);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
    }
}
