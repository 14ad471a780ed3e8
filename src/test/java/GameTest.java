/*
 * Plays the game through the Phone helper with key presses, holds, drags and taps, and checks game
 * fields read by name as well as screen pixels. The tests share one app and one ad server and run
 * in name order: test a goes through the ad and the loading into level 1, tests b and c continue
 * on that level, and the later tests jump to a level with playLevel. Values given to launchAt are
 * on the scale of targetX, octoX and octoY, while screenX and screenY turn table positions into
 * tap coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Play, run as a user runs it: keys and taps on the game view.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Leaves the first view with the right soft key, so test a can wait for home, view 0.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.startAdServer();
        Phone.start();
        Phone.waitView(1);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void a_loadingBarThenLevelIntro() {
        Phone.waitView(0);
        Phone.press(Phone.LEFT_SOFT, 2);
        // Waits through the ad's countdown until the right soft key reads Continue.
        Phone.waitFor(() -> "Continue".equals(Phone.rightLabel()), 10000);
        Phone.key(Phone.RIGHT_SOFT);
        // the loading waits for the transition to end
        Phone.waitFor(() -> Phone.state() == 9, 3000);
        // View 9 has been entered while its transition still runs, so isBusy is true and the game
        // has not yet taken a loading step.
        assertTrue((Boolean) Phone.call("app.ui.core.MidletBase", "isBusy"));
        assertEquals(0, Phone.game("loadStep"));
        Phone.waitFor(() -> Phone.game("gameState") == 3, 5000);
        boolean barSeen = false;
        // Polls every 20 ms while gameState is 3; the |= keeps one matching frame as proof.
        while (Phone.game("gameState") == 3) {
            // the bar's unfilled part, and the title over the background
            barSeen |= Phone.pixel(165, 110) == 0xB44444 && Phone.pixel(88, 10) == 0xF09020;
            Phone.pause(20);
        }
        assertTrue(barSeen);
        Phone.waitFor(() -> Phone.game("mode") == -1, 5000);
        assertEquals(1, Phone.game("currentLevel"));
        assertEquals("First Bite", Phone.field(Phone.game(), "levelTitle"));
        // Level 1 allows three moves, which test d uses up.
        assertEquals(3, Phone.game("moveLimit"));
    }

    @Test
    public void b_levelSelectStopsAtLockedLevels() {
        // Right moves the selection onto level 2 even though it is locked.
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.game("currentLevel"));
        Phone.pause(200);
        assertTrue("locked text", Phone.count(0xFF0000, 0, 150, 176, 52) > 0);
        Phone.key(Phone.FIRE);
        // Fire on a locked level does not start play; mode stays -1.
        assertEquals(-1, Phone.game("mode"));
        // Taps near the left and right edges step the selection the same way the keys do.
        Phone.tap(20, 100);
        assertEquals(1, Phone.game("currentLevel"));
        Phone.tap(160, 100);
        assertEquals(2, Phone.game("currentLevel"));
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.game("currentLevel"));
        Phone.key(Phone.LEFT);
        // Left at level 1 stays at level 1.
        assertEquals(1, Phone.game("currentLevel"));
        Phone.key(Phone.LEFT_SOFT);
        // The left soft key starts play on level 1, mode 0, for the next test.
        assertEquals(0, Phone.game("mode"));
    }

    @Test
    public void c_aimEatTheFishAndClearTheLevel() {
        int y = Phone.game("targetY");
        Phone.hold(Phone.UP, 400);
        // Holding up moves the aim upwards, to a smaller targetY.
        assertTrue(Phone.game("targetY") < y);
        Phone.drag(88, 150, 88, 60);
        // A vertical drag at x 88 sets targetX to 500, give or take 10.
        assertEquals(500, Phone.game("targetX"), 10);
        // one move through the fish into the chest
        Phone.launchAt(500, 150);
        assertEquals(1, Phone.game("movesUsed"));
        // A first table value of 0 or less counts as a beaten fish, here and in the later tests.
        assertTrue(Phone.gameTable("patrollers")[0][0] <= 0);
        assertEquals(1, Phone.game("exitOpen"));
        assertEquals(4, Phone.game("mode"));
        // the next level loads a moment before it is stored as unlocked
        Phone.waitFor(() -> "2".equals(Phone.property("octo.unlocked")), 5000);
        assertEquals(2, Phone.game("currentLevel"));
        // saved: a new start offers level 2
        Phone.restart();
        assertEquals("2", Phone.property("octo.unlocked"));
        // Leaves the first view of the restarted app, so the next test can play.
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void d_outOfMovesRestartsTheLevel() {
        Phone.playLevel(1);
        // Three misses use up all three moves of level 1, which gives mode 5.
        Phone.launchAt(100, 900);
        Phone.launchAt(900, 900);
        Phone.launchAt(100, 900);
        assertEquals(5, Phone.game("mode"));
        Phone.waitFor(() -> Phone.game("mode") == -1, 5000);
        // The restart resets the move count and brings the fish back.
        assertEquals(0, Phone.game("movesUsed"));
        assertTrue("the fish is back", Phone.gameTable("patrollers")[0][0] > 0);
    }

    @Test
    public void e_wallsBlockFromEitherSide() {
        Phone.playLevel(4);
        Phone.launchAt(300, 200);
        // octoY must stay more than 20 past 574; level 4 hits the wall from one side and level 5
        // from the other.
        assertTrue("stopped below the wall", Phone.game("octoY") > 574 + 20);
        Phone.playLevel(5);
        Phone.launchAt(700, 200);
        assertTrue("stopped below the wall", Phone.game("octoY") > 574 + 20);
    }

    @Test
    public void f_theKeyOpensTheDoor() {
        Phone.playLevel(6);
        Phone.launchAt(500, 300);
        assertTrue("stopped below the door", Phone.game("octoY") > 574 + 20);
        Phone.launchAt(200, 750);
        // After this launch door[0] is 0, and the path at x 500 that was blocked before is then
        // clear.
        assertEquals(0, ((int[]) Phone.field(Phone.game(), "door"))[0]);
        Phone.launchAt(500, 750);
        Phone.launchAt(500, 300);
        assertTrue(Phone.gameTable("patrollers")[0][0] <= 0);
    }

    @Test
    public void g_bouncerThrowsTheOctopusBack() {
        Phone.playLevel(7);
        Phone.launchAt(950, 500);
        // An octoX below 200 shows the octopus was thrown back; field 3 or field 4 of the bouncer
        // must no longer be 0.
        assertTrue(Phone.game("octoX") < 200);
        assertTrue(Phone.gameTable("bouncers")[0][4] != 0 || Phone.gameTable("bouncers")[0][3] != 0);
    }

    @Test
    public void h_armouredFishTakesTwoHits() {
        Phone.playLevel(8);
        Phone.launchAt(500, 300);
        int[] fish = Phone.gameTable("patrollers")[0];
        // One hit leaves the armoured fish with 1 to 3; the second hit beats it.
        assertTrue(fish[0] >= 1 && fish[0] <= 3);
        Phone.launchAt(500, 750);
        assertTrue(Phone.gameTable("patrollers")[0][0] <= 0);
    }

    @Test
    public void i_cannonsFireTheOctopus() {
        Phone.playLevel(9);
        Phone.launchAt(150, 500);
        // Landing in a cannon gives mode 7; the cannon's angle, field 3 of the piece, keeps
        // changing until fire is pressed.
        assertEquals(7, Phone.game("mode"));
        int angle = Phone.gameTable("pieces")[0][3];
        Phone.pause(300);
        assertTrue("turning", Phone.gameTable("pieces")[0][3] != angle);
        // Fires once the angle passes 340, which must send the octopus to the right.
        Phone.waitFor(() -> Phone.gameTable("pieces")[0][3] > 340, 5000);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.game("mode") == 0, 8000);
        assertTrue("fired to the right", Phone.game("octoX") > 700);

        // Level 10's cannon fires by itself, straight upwards.
        Phone.playLevel(10);
        Phone.launchAt(150, 500);
        Phone.waitFor(() -> Phone.game("mode") == 0, 8000);
        assertTrue("fired upwards at once", Phone.game("octoY") < 100);

        Phone.playLevel(11);
        Phone.launchAt(500, 500);
        // Level 11's piece shows 4 in field 0 while it slides and 3 after it has fired.
        Phone.waitFor(() -> Phone.gameTable("pieces")[0][0] == 4, 3000);
        int x = Phone.gameTable("pieces")[0][1];
        Phone.pause(300);
        assertTrue("sliding", Phone.gameTable("pieces")[0][1] != x);
        Phone.key(Phone.FIRE);
        Phone.waitFor(() -> Phone.game("mode") == 0, 8000);
        assertEquals(3, Phone.gameTable("pieces")[0][0]);
        assertTrue(Phone.game("octoY") < 100);
    }

    @Test
    public void j_theGunShootsTheTank() {
        Phone.playLevel(12);
        Phone.launchAt(500, 500);
        assertEquals(10, Phone.game("mode"));
        // At most two shots, stopping early once the tank's first field drops to 0 or below; each
        // tap aims at the tank's current position on screen.
        for (int shot = 0; shot < 2 && Phone.gameTable("wanderers")[0][0] > 0; shot++) {
            int[] tank = Phone.gameTable("wanderers")[0];
            Phone.tap(Phone.screenX(tank[1]), Phone.screenY(tank[2]));
            Phone.waitFor(() -> Phone.game("bulletFlying") == 0, 3000);
        }
        assertTrue(Phone.gameTable("wanderers")[0][0] <= 0);
        // The exit opens shortly after the tank is beaten.
        Phone.pause(100);
        assertEquals(1, Phone.game("exitOpen"));
    }

    @Test
    public void k_menuKeyPausesAndResumeContinues() {
        Phone.playLevel(3);
        Phone.launchAt(200, 850);
        int x = Phone.game("octoX");
        // The right soft key opens the pause menu mid-level.
        Phone.press(Phone.RIGHT_SOFT, 3);
        // the dark overlay over the menu background
        assertEquals(0x081830, Phone.pixel(5, 100) & 0xF8F8F8);
        // Resuming returns to the same level with the octopus in place and the move count
        // unchanged.
        Phone.press(Phone.LEFT_SOFT, 10);
        assertEquals(3, Phone.game("currentLevel"));
        assertEquals(x, Phone.game("octoX"));
        assertEquals(1, Phone.game("movesUsed"));
    }

    @Test
    public void l_clearingTheLastLevelCompletesTheGame() {
        Phone.playLevel(20);
        Phone.launchAt(500, 120);
        // Clearing level 20 ends the game on view 8.
        Phone.waitView(8);
        assertEquals(0x20A040, Phone.pixel(5, 150));
    }
}
