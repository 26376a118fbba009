/*
 * Checks the static helpers of Commun under Robolectric. coder turns spoken French phrases into a
 * return code and appends to the shared buffer sbOut. isConfig and getRuches turn the
 * slash-separated configuration into apiary and hive lists. doVisit, effaceVisite and dataInfo
 * keep the visit records under the "visit" key of the default SharedPreferences. Each test starts
 * from resetVisit, which MainActivityTest and VisitActivityTest also call, together with CONFIG
 * and the two visits.
 */
package com.ralvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: Commun.coder, the configuration, the records. */
@RunWith(RobolectricTestRunner.class)
public class CommunTest {

    /**
     * A configuration that isConfig accepts: the leading number becomes Commun.param, each name
     * after a * is an apiary listed in sRR, and the names after it, up to the next *, are that
     * apiary's hives, as getRuches shows.
     */
    static final String CONFIG = "119/*Rucher1/R1/R2/*Rucher2/B1";
    /** Two stored visits, as doVisit writes them. */
    static final String VISIT1 = "01/05/2026 Rucher1{UR1`h12}", VISIT2 = "02/05/2026 Rucher2{UB1`}";

    /** Class Commun keeps its state across tests in one JVM. */
    static void resetVisit() {
        // Commun takes its context from this static field, so each test points it at the fresh
        // test application.
        Commun.ctx = RuntimeEnvironment.getApplication();
        Commun.sbOut.setLength(0);
        // Emptying rCour puts coder back into the state with no hive chosen, the state that
        // sessionCommandsOnlyBeforeAHiveIsChosen needs.
        Commun.rCour = Commun.rucher = Commun.sR = Commun.sRR = Commun.sConfig = Commun.fromPC = "";
        Commun.param = Commun.iPlan = 0;
        Commun.iniPlans();
    }

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        resetVisit();
        // The same preferences that doVisit and effaceVisite write, so the record test can set and
        // read the stored string directly.
        prefs = PreferenceManager.getDefaultSharedPreferences(Commun.ctx);
    }

    /** Codes each phrase in turn, checking each answer. */
    private void code(int expected, String... phrases) {
        // The phrase is the assertion message, so a failure names the phrase that got the wrong
        // code; the loop stops at the first mismatch.
        for (String phrase : phrases) assertEquals(phrase, expected, Commun.coder(phrase));
    }

    @Test
    public void numbersTakeTheirUnit() {
        // With a hive chosen, coder takes phrases as observations on that hive.
        Commun.rCour = "R1";
        code(0, "12 kg", "3 sirop léger", "2 miel récolté", "2 cadres de couvain vus",
                "1 hausse ajoutée", "1 corps retiré", "3 lanières de glycérine");
        // The seven accepted phrases append their codes to sbOut in the order spoken.
        assertEquals("h12y3z0k2s2H01j1C17I3A5", Commun.sbOut.toString());
        // An unknown qualifier after a number or a product returns 1, and the next assertion shows
        // these phrases left the buffer unchanged.
        code(1, "4 cadres rouges", "2 miel volé");
        assertEquals("h12y3z0k2s2H01j1C17I3A5", Commun.sbOut.toString());
    }

    @Test
    public void wordsGiveQueenBroodPopulationBeesAndMoves() {
        Commun.rCour = "R1";
        code(0, "reine trouvée marquée clippée", "ponte", "cellules cassées",
                "population normale", "abeilles très calmes", "abeilles calmes",
                "ruche déplacée", "ruche placée", "tout grille", "partition gauche 3");
        assertEquals("c133a1a4e3f0f1i1i0B3p3", Commun.sbOut.toString());
        // Known words with an unknown qualifier also return 1.
        code(1, "reine belle", "abeilles mortes ailleurs");
    }

    @Test
    public void bodiesSupersAndFramePlans() {
        Commun.rCour = "R1";
        // hausse deux returns 9 and makes the super current, and element() gives the number as a
        // digit.
        code(9, "hausse deux");
        assertEquals("Hausse 2", Commun.element());
        code(0, "cadre 3 miel", "cadre 1 couvain operculé");
        // Both calls return 9, but element() still shows Corps 3 afterwards, so corps 12 does not
        // replace the current body.
        code(9, "corps 3", "corps 12");
        assertEquals("Corps 3", Commun.element());
        code(0, "plan 12 pollen");
        // Frames 1, 3 and 12 pass, while frames 0 and 13 and the content bois each return 1.
        code(1, "cadre 13 miel", "cadre 0 miel", "cadre 2 bois");
        // fin visite returns 5 and writes the frame plans gathered above into sbOut, after which
        // defPlans has nothing left.
        code(5, "fin visite");
        assertEquals("J2           p`J9c m`}", Commun.sbOut.toString());
        assertEquals("", Commun.defPlans());
    }

    @Test
    public void remarkAndAnnulerUndoOneStepOnly() {
        Commun.rCour = "R1";
        // The remark's free text is kept as spoken and followed by a backquote.
        code(0, "12 kg", "remarque reine âgée");
        assertEquals("h12F reine âgée`", Commun.sbOut.toString());
        // annuler returns 4 and removes only the last coded step; the second one finds nothing
        // more to undo and leaves h12.
        code(4, "annuler");
        assertEquals("h12", Commun.sbOut.toString());
        code(4, "annuler");
        assertEquals("h12", Commun.sbOut.toString());
    }

    @Test
    public void sessionCommandsOnlyBeforeAHiveIsChosen() {
        // With no hive chosen, fin and the two erase commands return 6, 7 and 8.
        code(6, "fin");
        code(7, "effacer visite du rucher");
        code(8, "effacer toutes les visites");
        Commun.rCour = "R1";
        // Once a hive is chosen, the same phrases return 1.
        code(1, "fin", "effacer visite du rucher");
    }

    @Test
    public void configurationAndHiveLists() {
        // A valid configuration sets param from its leading number and lists the apiaries in sRR,
        // each followed by a newline.
        assertTrue(Commun.isConfig(CONFIG, true));
        assertEquals(119, Commun.param);
        assertEquals("Rucher1\nRucher2\n", Commun.sRR);
        // A query line, a configuration without a * apiary and a bare number are each refused, and
        // after the refusals sRR is empty.
        assertFalse(Commun.isConfig(">3", true));
        assertFalse(Commun.isConfig("7/Rucher1/R1", true));
        assertFalse(Commun.isConfig("7", true));
        assertEquals("", Commun.sRR);

        Commun.sConfig = CONFIG;
        Commun.rucher = "Rucher1";
        // getRuches reads the hives of the apiary named in rucher from sConfig into sR, separated
        // by newlines with none at the end.
        Commun.getRuches();
        assertEquals("R1\nR2", Commun.sR);
        // trouveRuche ignores case and looks only within the current apiary: B1 belongs to
        // Rucher2, so the answer is empty.
        assertEquals("R2", Commun.trouveRuche("r2"));
        assertEquals("", Commun.trouveRuche("B1"));
        Commun.rucher = "Rucher2";
        Commun.getRuches();
        assertEquals("B1", Commun.sR);
        // The calls above also appended to sbOut, which ends up holding two {.
        assertEquals("{{", Commun.sbOut.toString());
    }

    @Test
    public void recordsAreAddedReplacedAndErased() {
        String a = VISIT1, b = VISIT2;
        // Stored records are simply joined one after another, each starting with its date.
        prefs.edit().putString("visit", a + b).commit();
        Commun.rucher = "Rucher1";
        Commun.sbOut.append("{UR2`}");
        String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        String c = today + " Rucher1{UR2`}";

        // With Rucher1 current and {UR2`} in the buffer, doVisit(0) puts today's record c in front
        // of the stored a and b.
        Commun.doVisit(0);
        assertEquals(c + a + b, prefs.getString("visit", ""));
        // dataInfo counts the characters of the stored string and the records, here 3.
        assertEquals((c + a + b).length() + " octets de données utilisés \n3 visites", Commun.dataInfo());
        // With Rucher1 current, effaceVisite(2) drops the older Rucher1 record a and keeps today's
        // c; effaceVisite(1) then drops c, and Rucher2's b survives both.
        Commun.effaceVisite(2);
        assertEquals(c + b, prefs.getString("visit", ""));
        Commun.effaceVisite(1);
        assertEquals(b, prefs.getString("visit", ""));

        prefs.edit().putString("visit", a + b + a).commit();
        // From a+b+a, doVisit(1) removes both old Rucher1 records and adds today's c; doVisit(2)
        // then removes c without adding anything.
        Commun.doVisit(1);
        assertEquals(c + b, prefs.getString("visit", ""));
        Commun.doVisit(2);
        assertEquals(b, prefs.getString("visit", ""));
        Commun.effaceVisite(0);
        // effaceVisite(0) clears every record, and dataInfo then reports zero characters and no
        // visit.
        assertEquals("0 octets de données utilisés \nAucune visite", Commun.dataInfo());
    }
}
