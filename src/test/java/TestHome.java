import java.awt.Color;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A temporary java.home whose lib and conf link to the running JDK's, as a JVM started with
 * -Djava.home needs. Its parent is a fresh folder, where the paths the code builds by appending
 * "\\nwgfx\\..." to java.home land as file names.
 */
class TestHome {

    static final String jdkHome = System.getProperty( "java.home" );
    static Robot robot;

    File parent;
    File home;
    String output;

    TestHome() throws IOException {
        parent = Files.createTempDirectory( "background" ).toFile();
        home = new File( parent, "jh" );
        home.mkdir();
        Files.createSymbolicLink( new File( home, "lib" ).toPath(), new File( jdkHome, "lib" ).toPath() );
        Files.createSymbolicLink( new File( home, "conf" ).toPath(), new File( jdkHome, "conf" ).toPath() );
    }

    /** The file the code reaches as javaHome + name. */
    File file( String name ) {
        return new File( home.getPath() + name );
    }

    File write( String name, String text ) throws IOException {
        File f = file( name );
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream( f );
        out.write( text.getBytes( "ISO-8859-1" ) );
        out.close();
        return f;
    }

    /** Runs SetBG in its own JVM on this java.home; returns its exit status and keeps its output. */
    int runSetBG( Map<String, String> env, boolean withNative, String... args ) throws Exception {
        List<String> command = new ArrayList<String>( Arrays.asList( jdkHome + "/bin/java",
                "-Djava.home=" + home, "-cp", System.getProperty( "java.class.path" ) ) );
        if( withNative )
            command.add( "-Djava.library.path=" + System.getProperty( "java.library.path" ) );
        command.add( "SetBG" );
        command.addAll( Arrays.asList( args ) );
        ProcessBuilder builder = new ProcessBuilder( command ).redirectErrorStream( true );
        builder.environment().putAll( env );
        Process process = builder.start();
        output = new String( process.getInputStream().readAllBytes() );
        return process.waitFor();
    }

    /**
     * A pixel of the root window near its lower right corner, where no test window lies. The
     * Robot's connection keeps the X server from resetting between SetBG runs.
     */
    static Color rootPixel() throws Exception {
        if( robot == null )
            robot = new Robot();
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        return robot.getPixelColor( size.width - 2, size.height - 2 );
    }
}
