/*
 * Drives a Phone through key presses and frames to check pausing and leaving a battle, the sound
 * screen, background music, the help form and the stored ranking. Checks read the drawn screen
 * (text, text colour, single pixels) and fields of Game and BattleCanvas. Many of these fields are
 * static, such as Game.soundEnabled, Game.frame and the cell grids, so tests set or read them
 * directly. Most tests reach the main menu with toMenu and open an item by its index with menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/**
 * Jobs 9, 10 and 11: pause and leaving the game, the sound screen and music, the help form; and
 * the high-score record read at start.
 */
public class ScreensTest {

    @Test
    public void hidingOrLeavingTheGameKeepsItForContinueAndPauseResumesOrLeaves() throws Exception {
        Phone phone = new Phone();
        phone.toBattle();
        PlayerFleet[] units = phone.canvas.playerFleets;
        // free is a cell of BattleCanvas.playerCells that has not been shot yet. Shooting it
        // leaves a shot flag that later proves the battle state survived.
        int[] free = phone.unshotCell(false);
        phone.shoot(free[0], free[1]);
        phone.awaitUserTurn();
        // Showing another Displayable hides the canvas. Display.setCurrent takes effect
        // asynchronously, so each sleep gives the emulator time to switch before the next step.
        phone.midlet.display.setCurrent(new Form("x"));
        Thread.sleep(200);
        phone.midlet.display.setCurrent(phone.canvas);
        Thread.sleep(200);
        phone.frame();
        // Coming back lands on the menu with 继续游戏 in 0xFFFF00. That is the colour the menu test
        // also gives the highlighted 声音设置.
        assertEquals(0xFFFF00, phone.colourOf("继续游戏"));
        phone.press(Phone.FIRE);
        assertFalse(phone.shows("继续游戏"));
        // FIRE resumes the same game. The fleet array is the same object and the cell shot before
        // keeps its flag, so nothing was rebuilt.
        assertSame(units, phone.canvas.playerFleets);
        assertTrue(BattleCanvas.playerCells[free[0]][free[1]].shot);
        phone.press(Phone.SOFT_RIGHT);
        // Whether 暂停中 is drawn depends on Game.frame: it shows with 0 and not with 1. The test
        // sets the counter instead of waiting for the right frame.
        Game.frame = 0;
        phone.frame();
        assertTrue(phone.shows("暂停中") && phone.shows("继续") && phone.shows("退出"));
        Game.frame = 1;
        phone.frame();
        assertFalse(phone.shows("暂停中"));
        // The left soft key under pause resumes. The 继续 label goes, and scrollStep reads 10, the
        // value StoryAndLayoutTest sees once a random layout's battle starts.
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.shows("继续"));
        assertEquals(10, phone.canvas.scrollStep);
        // Pause, then 退出 (the right soft key twice), leaves for the menu, again with 继续游戏
        // highlighted.
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(0xFFFF00, phone.colourOf("继续游戏"));
        // After FIRE continues the game, the left soft key outside pause also returns to the menu
        // on 继续游戏.
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0xFFFF00, phone.colourOf("继续游戏"));
    }

    @Test
    public void soundScreenSwitchesKeepsWithFireAndRestoresWithRightSoft() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // The pixel at (87,99) takes 0x56665E while 开 is selected, and the one at (101,99) takes
        // it while 关 is selected.
        phone.menu(2);
        assertTrue(phone.shows("声音设置") && phone.shows("开") && phone.shows("关"));
        assertEquals(0x56665E, phone.pixel(87, 99));
        // RIGHT turns sound off at once, before anything is confirmed.
        phone.press(Phone.RIGHT);
        assertFalse(Game.soundEnabled);
        assertEquals(0x56665E, phone.pixel(101, 99));
        // The right soft key leaves and restores the value the screen opened with, so sound is on
        // again.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(Game.soundEnabled);
        // FIRE on the menu reopens the screen, which shows the restored 开.
        phone.press(Phone.FIRE);
        assertEquals(0x56665E, phone.pixel(87, 99));
        phone.press(Phone.RIGHT);
        // FIRE keeps the change: sound stays off, and the screen reopened by the next FIRE shows
        // 关.
        phone.press(Phone.FIRE);
        assertFalse(Game.soundEnabled);
        phone.press(Phone.FIRE);
        assertEquals(0x56665E, phone.pixel(101, 99));
        phone.press(Phone.LEFT);
        // The left soft key also keeps the selection, here sound switched back on by LEFT.
        phone.press(Phone.SOFT_LEFT);
        assertTrue(Game.soundEnabled);
    }

    /**
     * Frames for about a second: true when the music player was started meanwhile, whether it was
     * seen playing or reported the end of the (silent) music.
     */
    private static boolean musicPlayed(Phone phone) throws InterruptedException {
        // A one-element array lets the lambda set the flag, because captured locals must be
        // effectively final.
        final boolean[] played = {false};
        // endOfMedia is the END_OF_MEDIA event. A short silent clip can start and end between two
        // polls, and then only the listener sees that it ran.
        PlayerListener listener = (player, event, data) -> played[0] |= "endOfMedia".equals(event);
        phone.canvas.bgmPlayer.addPlayerListener(listener);
        for (int i = 0; i < 10; i++) {
            phone.frame();
            // Ten rounds of one frame and 100 ms give about a second. The flag is only ever ORed,
            // so one STARTED sighting is enough.
            played[0] |= phone.canvas.bgmPlayer.getState() == Player.STARTED;
            Thread.sleep(100);
        }
        // Removing the listener keeps repeated calls from stacking listeners on the same
        // bgmPlayer.
        phone.canvas.bgmPlayer.removePlayerListener(listener);
        return played[0];
    }

    @Test
    public void musicPlaysDuringTheGameOnlyWithSoundOn() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // Sound off: RIGHT selects 关 and FIRE keeps it. Two LEFT presses then move the menu from
        // 声音设置 to 开始游戏, and FIRE starts a game.
        phone.menu(2);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.until(() -> phone.shows("　战争的形势已经愈加严"), 30);
        assertFalse(musicPlayed(phone));
        // From the menu reached with the left soft key: RIGHT and FIRE open the sound screen, LEFT
        // and FIRE switch sound on and keep it, then LEFT and FIRE go back in through 继续游戏.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        assertTrue(musicPlayed(phone));
    }

    @Test
    public void helpItemShowsTheHelpFormAndItsCommandReturns() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // menu(3) replaces the canvas with a Form. The sleep lets the asynchronous setCurrent land
        // before getCurrent is read.
        phone.menu(3);
        Thread.sleep(200);
        Form help = (Form) phone.midlet.display.getCurrent();
        assertEquals("游戏帮助", help.getTitle());
        assertTrue(help.size() == 1);
        // The form's OK-type command brings back the same canvas object, and the menu still has
        // 游戏帮助 selected.
        phone.command(Command.OK);
        Thread.sleep(200);
        assertSame(phone.canvas, phone.midlet.display.getCurrent());
        phone.frame();
        assertTrue(phone.shows("游戏帮助"));
    }

    @Test
    public void theRankRecordIsReadBackInRankOrderAtStart() throws Exception {
        Phone phone = new Phone();
        // Reading (first argument true) before anything is stored gives null.
        assertNull(Game.accessRecord(true, null, "rank"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // Each entry is a writeUTF name followed by a writeInt score, the layout the canvas reads
        // back. Scores fall by 100 from 900, so entry 2 is CAT with 700.
        String[] names = {"BOB", "ANN", "CAT", "DAN", "EVE"};
        for (int i = 0; i < 5; i++) {
            data.writeUTF(names[i]);
            data.writeInt(900 - i * 100);
        }
        // The canvas must end up with the second write's five entries, not this one-byte record.
        Game.accessRecord(false, new byte[] {1}, "rank");
        Game.accessRecord(false, bytes.toByteArray(), "rank");
        // The ranking is loaded when a BattleCanvas is built, so a new one is made after the
        // writes.
        BattleCanvas canvas = new BattleCanvas(phone.midlet);
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], canvas.rankNames[i]);
            assertEquals(900 - i * 100, canvas.rankScores[i]);
        }
        // Slots past the five stored entries keep the default name AAA, so the table has at least
        // six places.
        assertEquals("AAA", canvas.rankNames[5]);
    }
}
