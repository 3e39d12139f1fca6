/*
 * Drives the Background settings dialog on a temporary java.home built by TestHome. One test
 * writes a settings file and pixmaps, opens the dialog, checks that each control shows the stored
 * values, edits them and checks what save writes back. The other starts with no settings, checks
 * the defaults, and checks that the test button paints the root window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.junit.Test;

public class BackgroundTest {

    /**
     * Folder prefix, trailing backslash included, that the dialog is expected to put before a
     * chosen file name; set by open so the assertions can build full paths.
     */
    String pixmaps;

    Background open( TestHome t ) {
        pixmaps = t.home.getPath() + "\\nwgfx\\pixmaps\\";
        // setProperty returns the previous value, and the finally block puts it back even if the
        // constructor throws; save later in the test is still expected to write under the test
        // home.
        String saved = System.setProperty( "java.home", t.home.getPath() );
        try {
            return new Background();
        } finally {
            System.setProperty( "java.home", saved );
        }
    }

    @Test
    public void dialogShowsEditsAndSavesTheSettings() throws Exception {
        TestHome t = new TestHome();
        // The list reads the folder javaHome + "\\nwgfx\\pixmaps\\", trailing backslash and all.
        t.write( "\\nwgfx\\pixmaps\\/a.xpm", "" );
        t.write( "\\nwgfx\\pixmaps\\/b.png", "" );
        // A file of another type lies in the folder too; the list size of 2 checked below shows
        // that only a.xpm and b.png are listed.
        t.write( "\\nwgfx\\pixmaps\\/notes.txt", "" );
        Properties settings = new Properties();
        settings.put( "bgcolor", "#ff8000" );
        settings.put( "bgimage", t.home.getPath() + "\\nwgfx\\pixmaps\\b.png" );
        settings.put( "image.style", "center" );
        // The stored bgimage is a full path, while the list is expected to select the bare name
        // b.png for it.
        settings.store( new FileOutputStream( t.file( "\\nwgfx\\background.properties" ) ), null );

        Background bg = open( t );
        assertEquals( 2, bg.jtp.getTabCount() );
        assertEquals( new Color( 0xff8000 ), bg.jcc.getColor() );
        assertEquals( new Color( 0xff8000 ), bg.prevcolorpanel.getBackground() );
        assertEquals( 2, bg.listmodel.size() );
        assertEquals( pixmaps + "b.png", bg.browsefield.getText() );
        assertEquals( "b.png", bg.lst.getSelectedValue() );
        assertTrue( bg.centerradio.isSelected() );
        assertFalse( bg.disablecheckbox.isSelected() );

        bg.lst.setSelectedValue( "a.xpm", false );
        assertEquals( pixmaps + "a.xpm", bg.browsefield.getText() );

        // Disabling shows NONE and greys out the list, browse button and style radios; clearing
        // the box brings back the a.xpm path chosen before, so the choice survives the toggle.
        bg.disablecheckbox.setSelected( true );
        assertEquals( "NONE", bg.browsefield.getText() );
        assertFalse( bg.lst.isEnabled() || bg.browsebutton.isEnabled() || bg.tileradio.isEnabled() );
        bg.disablecheckbox.setSelected( false );
        assertEquals( pixmaps + "a.xpm", bg.browsefield.getText() );
        assertTrue( bg.lst.isEnabled() && bg.browsebutton.isEnabled() && bg.tileradio.isEnabled() );

        bg.tileradio.setSelected( true );
        bg.jcc.setColor( new Color( 0x00a0b1 ) );
        // The colour is expected back as lower-case hex with a leading #, and i18n as false
        // although the stored settings had no i18n key.
        bg.save();
        Properties saved = new Properties();
        saved.load( new FileInputStream( t.file( "\\nwgfx\\background.properties" ) ) );
        assertEquals( "#00a0b1", saved.getProperty( "bgcolor" ) );
        assertEquals( pixmaps + "a.xpm", saved.getProperty( "bgimage" ) );
        assertEquals( "tile", saved.getProperty( "image.style" ) );
        assertEquals( "false", saved.getProperty( "i18n" ) );
    }

    @Test
    public void withoutSettingsTestPaintsTheChosenColour() throws Exception {
        Background bg = open( new TestHome() );
        assertEquals( new Color( 0x0000ff ), bg.jcc.getColor() );
        assertEquals( "NONE", bg.browsefield.getText() );
        assertTrue( bg.disablecheckbox.isSelected() );
        assertFalse( bg.lst.isEnabled() || bg.browsebutton.isEnabled() || bg.centerradio.isEnabled() );

        bg.jcc.setColor( new Color( 0x5a3c1e ) );
        // doClick returns before the painting is done, so the loop waits for the button to be
        // enabled again, polling every 100 ms for at most 100 tries, about 10 seconds.
        bg.testbutton.doClick();
        for( int i = 0; i < 100 && !bg.testbutton.isEnabled(); i++ )
            Thread.sleep( 100 );
        assertTrue( bg.testbutton.isEnabled() );
        // Only the low 24 bits are compared, since getRGB also carries an alpha byte.
        assertEquals( 0x5a3c1e, TestHome.rootPixel().getRGB() & 0xffffff );
    }
}
