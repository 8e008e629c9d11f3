/*
 * Checks, once the game has reached its title screen, that its lookup tables, sprites, soft-key
 * commands and record store file exist with expected values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** The game starts from its MIDlet to the title screen, with its tables, images and saved data. */
public class StartTest extends GameTest {
    @Test
    public void reachesTitleWithTablesLoadedAndRecordStoreCreated() {
        // The two sinTable ends, -256 at index 0 and 256 at index 128, fix the scale and sign of
        // the loaded table.
        assertEquals(-256, phone.getInts("GameScreen", "sinTable")[0]);
        assertEquals(256, phone.getInts("GameScreen", "sinTable")[128]);
        assertTrue(((short[]) phone.get("GameScreen", "formationData"))[0] >= 20);
        assertEquals(-1, ((byte[]) phone.get("GameScreen", "tourTeams"))[8]);
        assertEquals(-400, ((short[]) phone.get("GameScreen", "lineOffsets"))[65]);
        assertNotNull(((Object[]) phone.get("GameScreen", "sprites"))[7]);
        // Both command labels are read from the canvas fields and compared with fixed strings.
        assertEquals("\u5f00\u59cb", ((Command) phone.get(phone.canvas(), "cmdOk")).getLabel());
        assertEquals("\u9000\u51fa", ((Command) phone.get(phone.canvas(), "cmdBack")).getLabel());
        // The record store must exist as a file named RSEE.rs in the emulator's rms directory.
        assertTrue(new File(phone.rmsDir(), "RSEE.rs").isFile());
    }
}
