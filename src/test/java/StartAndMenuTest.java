/*
 * Checks the start sequence, the main menu's cursor and the exit item by driving a Phone with keys
 * and frames and reading what is drawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Jobs 1, 2 and 12: the start, the main menu and the exit item.
 */
public class StartAndMenuTest {

    @Test
    public void logoPagesThenTitleThenAnyKeyOpensTheMenu() throws Exception {
        Phone phone = new Phone();
        // The pixel at (88,104) turns 0x7A1F1F within 25 frames. After that the prompt stays
        // hidden for exactly 20 frames and appears on the 21st.
        phone.until(() -> phone.pixel(88, 104) == 0x7A1F1F, 25);
        for (int i = 0; i < 20; i++) {
            phone.frame();
            assertFalse(phone.shows("按任意键进入游戏"));
        }
        phone.frame();
        assertTrue(phone.shows("按任意键进入游戏"));
        // '3' is no menu key, so any key opens the menu, within 16 frames.
        phone.press('3');
        phone.until(() -> phone.shows("开始游戏"), 16);
    }

    @Test
    public void menuWrapsAtBothEndsAndContinueIsGreyAndInertBeforeAGame() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // The cursor starts on 开始游戏. LEFT from there wraps to 退出游戏, and DOWN from 退出游戏 wraps back.
        phone.press(Phone.LEFT);
        assertTrue(phone.shows("退出游戏"));
        phone.press(Phone.DOWN);
        assertTrue(phone.shows("开始游戏"));
        phone.press(Phone.RIGHT);
        // Before any game, 继续游戏 is drawn grey and FIRE on it does nothing. The menu is still there
        // after the left soft key, and RIGHT then highlights 声音设置.
        assertEquals(0x939393, phone.colourOf("继续游戏"));
        phone.press(Phone.FIRE);
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.shows("继续游戏"));
        phone.press(Phone.RIGHT);
        assertEquals(0xFFFF00, phone.colourOf("声音设置"));
    }

    @Test
    public void exitItemEndsTheMidlet() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        // After the sleep, MicroEmulator's MIDletBridge no longer reports this MIDlet as current.
        Thread.sleep(300);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
    }
}
