/*
 * Runs SetBG in a separate JVM through TestHome and checks its exit status, its printed messages
 * and the colour it leaves on the root window; Upgrade is called in this JVM with java.home
 * pointed at the test home. Messages are matched against the texts of the BackgroundStrings bundle
 * rather than fixed strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.Test;

public class SetBGTest {

    static ResourceBundle resources = ResourceBundle.getBundle( "BackgroundStrings" );
    /**
     * An empty map adds nothing, so the child JVM inherits this JVM's environment unchanged.
     */
    static Map<String, String> noEnv = new HashMap<String, String>();

    /**
     * LC_ALL and LC_MESSAGES are blanked so that only LANG carries a language.
     */
    static Map<String, String> lang( String lang ) {
        Map<String, String> env = new HashMap<String, String>();
        env.put( "LC_ALL", "" );
        env.put( "LC_MESSAGES", "" );
        env.put( "LANG", lang );
        return env;
    }

    @Test
    public void paintsTheColourOfTheFlagsOrTheSettings() throws Exception {
        TestHome t = new TestHome();
        // -fn NONE asks for no image and -border names the colour that shows on the root window.
        assertEquals( 0, t.runSetBG( noEnv, true, "-fn", "NONE", "-border", "#12ab34" ) );
        assertEquals( 0x12ab34, TestHome.rootPixel().getRGB() & 0xffffff );

        t.write( "\\nwgfx\\background.properties", "bgcolor=#3456ab\nbgimage=NONE\n" );
        // With no flags the colour comes from the settings file.
        assertEquals( 0, t.runSetBG( noEnv, true ) );
        assertEquals( 0x3456ab, TestHome.rootPixel().getRGB() & 0xffffff );

        t.write( "\\nwgfx\\background.properties", "bgcolor=#3456ab\nbgimage=missing.xpm\n" );
        // Flags take precedence over the settings file, so its missing image is never reported and
        // the flag colour is painted.
        assertEquals( 0, t.runSetBG( noEnv, true, "-fn", "NONE", "-border", "#ab1234" ) );
        assertEquals( 0xab1234, TestHome.rootPixel().getRGB() & 0xffffff );
    }

    @Test
    public void errorsPrintTheirMessageAndExitWith255() throws Exception {
        TestHome t = new TestHome();
        // Each row holds the resource key of the expected message, then the arguments: a flag
        // lacking its value, an unsupported extension and an image file that does not exist.
        String [][] cases = {
            { "bcArgErrStr", "-fn", "NONE", "-border" },
            { "fnArgErrStr", "-border", "#000000", "-fn" },
            { "extErrStr", "-fn", "picture.txt" },
            { "fileErrStr", "-fn", "missing.xpm" },
        };
        for( String [] c : cases ){
            String [] args = new String[c.length - 1];
            System.arraycopy( c, 1, args, 0, args.length );
            assertEquals( c[0], 255, t.runSetBG( noEnv, true, args ) );
            assertTrue( t.output, t.output.contains( resources.getString( c[0] ) ) );
        }
        // Without the java.library.path flag the child cannot find the native library and reports
        // nativeErrorStr.
        assertEquals( 255, t.runSetBG( noEnv, false, "-fn", "NONE" ) );
        assertTrue( t.output, t.output.contains( resources.getString( "nativeErrorStr" ) ) );
    }

    @Test
    public void anXpmImageIsDecodedUpToTheToolkitCast() throws Exception {
        TestHome t = new TestHome();
        t.write( "\\nwgfx\\pixmaps\\tile.xpm", DecodersTest.xpm );
        t.runSetBG( noEnv, true, "-fn", "tile.xpm", "-center" );
        // Decoding succeeded if the run reaches the cast to NToolkit, which fails because the
        // default toolkit here is of another class, so the output names both.
        assertTrue( t.output, t.output.contains( "ClassCastException" ) && t.output.contains( "NToolkit" ) );
    }

    /**
     * The language folders are real folders (the code joins them with new File), the image path
     * it hands on is one name.
     */
    void languageImage( TestHome t, String lang, String name ) throws Exception {
        String folder = "\\nwgfx\\locale\\pixmaps\\" + lang;
        t.file( folder ).mkdirs();
        // The empty file inside the real folder is what a lookup through new File finds; the file
        // written next, named by the whole backslash string, holds the bytes that are then read.
        new FileOutputStream( new File( t.file( folder ), name ) ).close();
        t.write( folder + "\\" + name, "not an image" );
    }

    @Test
    public void i18nFindsTheImageInTheLanguageFolderOrEnglish() throws Exception {
        TestHome t = new TestHome();
        languageImage( t, "6", "logo.bmp" );
        languageImage( t, "4", "english.png" );

        // The name is given without an extension and still found in folder 6, because the text
        // file fails later with errorStr and not with fileErrStr.
        t.runSetBG( lang( "fr_FR.UTF-8" ), true, "-i18n", "-fn", "logo" );
        assertTrue( t.output, t.output.contains( resources.getString( "errorStr" ) ) );
        assertFalse( t.output.contains( resources.getString( "fileErrStr" ) ) );

        // A German LANG has no folder of its own here, yet english is still found in folder 4.
        t.runSetBG( lang( "de_DE.UTF-8" ), true, "-i18n", "-fn", "english" );
        assertTrue( t.output, t.output.contains( resources.getString( "errorStr" ) ) );

        // logo lies only in folder 6, so under German it is not found and SetBG exits 255.
        assertEquals( 255, t.runSetBG( lang( "de_DE.UTF-8" ), true, "-i18n", "-fn", "logo" ) );
        assertTrue( t.output, t.output.contains( resources.getString( "fileErrStr" ) ) );
    }

    @Test
    public void upgradeWritesDefaultsOnlyWhenThereAreNone() throws Exception {
        TestHome t = new TestHome();
        File settings = t.file( "\\nwgfx\\background.properties" );
        // Upgrade runs in this JVM, so java.home is switched to the test home and restored in
        // finally.
        String saved = System.setProperty( "java.home", t.home.getPath() );
        try {
            Upgrade.upgrade();
            // Without pixmaps\background.xpm no settings file is written.
            assertFalse( settings.exists() );

            t.write( "\\nwgfx\\pixmaps\\background.xpm", DecodersTest.xpm );
            // With background.xpm present and no settings, defaults naming it with tile style and
            // i18n false are written.
            Upgrade.upgrade();
            Properties written = new Properties();
            written.load( new FileInputStream( settings ) );
            assertEquals( "background.xpm", written.getProperty( "bgimage" ) );
            assertEquals( "tile", written.getProperty( "image.style" ) );
            assertEquals( "false", written.getProperty( "i18n" ) );

            t.write( "\\nwgfx\\background.properties", "bgimage=NONE\n" );
            // An existing settings file is left as it is, so no image.style key is added.
            Upgrade.upgrade();
            written.clear();
            written.load( new FileInputStream( settings ) );
            assertEquals( "NONE", written.getProperty( "bgimage" ) );
            assertEquals( null, written.getProperty( "image.style" ) );
        } finally {
            System.setProperty( "java.home", saved );
        }
    }
}
