/*
 * Writes a default background settings file under java.home when none exists but background.xpm is
 * present in the pixmaps directory, naming that image with tile style and i18n set to false. An
 * existing settings file is never replaced, and a failed write is ignored, which leaves main on
 * its built-in defaults.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

class Upgrade {
  static String javaHome;

  public static void upgrade(){

      javaHome = System.getProperty( "java.home" );
      if (javaHome == null )
          javaHome = new String( "sys:/java" );

      if( javaHome.endsWith( "\\" ) || javaHome.endsWith( "/" ) ) {
         javaHome = new String( javaHome.substring( 0, ( javaHome.length() - 1 ) ) );
      }

      String propertiesPath = new String( javaHome + "\\nwgfx\\background.properties" );
      File propertiesFile = new File( propertiesPath );
        // Returning here keeps any settings the user already has.
        if( propertiesFile.exists() ) {
           return;
      }

      String nwbgPath = new String( javaHome + "\\nwgfx\\pixmaps\\background.xpm" );
      File nwbgFile = new File( nwbgPath );
      // Without the image there is nothing to name, so no file is written.
      if( !nwbgFile.exists() ) {
         return;
      }

      Properties properties = new Properties();
      properties.put( "bgimage", "background.xpm" );
      properties.put( "image.style", "tile" );
      properties.put( "i18n", "false" );
      try {
         FileOutputStream out = new FileOutputStream( javaHome +
                                                      "\\nwgfx\\background.properties" );
         try {
            properties.save( out, null );
         } finally {
            out.close();
         }
      } catch( Exception e ) {
          // ignore errors on a write
        return;
      }
      return;
  }
}
