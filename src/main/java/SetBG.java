/*
 * Sets the screen background from an image file or a plain colour through native calls. main loads
 * the native library, lets Upgrade write default settings, reads the settings file under java.home
 * and applies command-line options over those values. It then checks the extension, resolves the
 * full path and confirms the file exists, exiting with -1 after a localized message on argument,
 * extension or missing-file errors. setBackground decodes the image with a loader chosen by
 * extension, waits until loading ends, turns the image into a native pixmap for paintBG, and main
 * exits with 0 afterwards.
 */
import com.novell.awt.nawt.NGraphics;
import com.novell.awt.nawt.NToolkit;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

class SetBG {
  
    /**
     * getString throws MissingResourceException for a missing key, and for these static fields
     * that happens during class initialization.
     */
    static ResourceBundle resources = ResourceBundle.getBundle("BackgroundStrings",
                                                               Locale.getDefault());
    
    /**
     * noneStr is the file name that means no image, only the background colour.
     */
    static final String noneStr = resources.getString("noneStr");
    static final String errorStr = resources.getString("errorStr");
    static final String nativeErrorStr = resources.getString("nativeErrorStr");
    
    static Image image ;
    static String javaHome;
    /**
     * Extensions accepted when main checks the image name.
     */
    static String [] supportedExts = { ".GIF", ".gif", ".JPG", ".jpg", ".JPEG", ".jpeg", ".XPM", ".xpm", ".BMP", ".bmp", ".PNG", ".png" };
    /**
     * Extensions tried in this order when an i18n image name has none.
     */
    static String [] defaultExts = { ".bmp", ".xpm", ".png", ".gif", ".jpg", ".jpeg" };
    
    public static void main(String[] argv) {
        
        // The library must load first because paintBG and getOSLanguageID are native.
        if ( loadNative() != 0 ){
            System.out.println( nativeErrorStr );
            System.exit(-1);
        }        

        boolean centered = true;
        String bgColor = "#0000ff";
        String imageFile;
        String configFileName;
        // Same java.home resolution as in Upgrade, with a trailing separator removed so appended
        // paths do not get a doubled one.
        javaHome = System.getProperty( "java.home" );
        if (javaHome == null )
            javaHome = new String( "sys:/java" );
        
        if( javaHome.endsWith( "\\" ) || javaHome.endsWith( "/" ) ) {
            javaHome = new String( javaHome.substring( 0, ( javaHome.length() - 1 ) ) );
        }
        
        // Runs before the settings file is loaded so that a file Upgrade has just written is read
        // here.
        Upgrade.upgrade();
        Properties properties = new Properties();
        // A missing or unreadable settings file leaves the defaults below in force.
        try {
            configFileName = new String( javaHome + "\\nwgfx\\background.properties" );
            FileInputStream in = new FileInputStream( configFileName );
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Ignore the properties file at this point if IO error
        }
        bgColor = properties.getProperty( "bgcolor", "#0000ff" );
        String os = System.getProperty("os.version");

        // The default tile name depends on the OS version: 5.0 and 5.1 get one default and others
        // another, and a bgimage setting overrides both.
        if( os.startsWith( "4" ) ) 
            imageFile = properties.getProperty( "bgimage", "Nw_tile.xpm" );
        else{
            String subOs = os.substring( 0, 3 );
            if( subOs.equals("5.0") || subOs.equals("5.1") )
                imageFile = properties.getProperty( "bgimage", "Nw5_tile.xpm" );
            else
                imageFile = properties.getProperty( "bgimage", "Nw_tile.xpm" );
        }
        // Any style other than tile leaves centered true.
        String imageStyle = properties.getProperty( "image.style", "tile" );
        if( imageStyle.equals( "tile" ) )
            centered = false;
        
        String i18nStr = properties.getProperty( "i18n", "false" );
        boolean isI18N = false;
        
        if( i18nStr.equals( "true" ) )
            isI18N = true;
        
        // Options override the settings file: -border and -fn take the next argument as a value,
        // -i18n, -center and -tile are flags, and unknown arguments are skipped. Later options
        // win, so -center -tile ends up tiled.
        if ( argv.length > 0 ) {
            int i = 0;
            while ( i < argv.length ){
                if( argv[i].equals( "-border" ) ) {
                    ++i;

                    if( i < argv.length )
                        bgColor = argv[i];
                    else{
                        System.out.println( resources.getString("bcArgErrStr") );
                        System.exit(-1);
                    }
                    ++i;
                }
                else if( argv[i].equals( "-fn" ) ) {
                    ++i;

                    if( i < argv.length )
                        imageFile = argv[i];
                    else{
                        System.out.println( resources.getString("fnArgErrStr") );
                        System.exit(-1);
                    }
                    ++i;
                }
                else if( argv[i].equals( "-i18n" ) ) {
                    ++i;
                    isI18N = true;
                }
                else if( argv[i].equals( "-center" ) ) {
                    ++i;
                    centered = true;
                }
                else if( argv[i].equals( "-tile" ) ) {
                    ++i;
                    centered = false;
                }
                else
                    ++i;
            }
        } // if length > 0

        // Localized names may omit the extension, so the check is skipped in i18n mode and
        // findCompleteImageName supplies an extension later.
        if( !isI18N && !isSupportedImageType( imageFile ) ){
            System.out.println( resources.getString("extErrStr") );
            System.exit(-1);
        }

            
        // A name containing a colon is used as a full path; other names are resolved under
        // java.home.
        if( !imageFile.equals( noneStr ) && imageFile.indexOf( ":" ) == -1 ){
            if( !isI18N ){
                imageFile = new String( javaHome + "\\nwgfx\\pixmaps\\" + imageFile );
            } else { //i18n add lang. path
                String langPath = new String( javaHome + "\\nwgfx\\locale\\pixmaps\\" );
                // The platform subdirectory is used only if it exists; otherwise images come from
                // the base locale pixmaps directory.
                String platformName = getPlatformName();
                if ( platformName != null ) {
                    String newPath = new String( javaHome + "\\nwgfx\\locale\\pixmaps\\" + platformName + "\\");
                    File dir = new File( newPath );
                    if( dir.isDirectory() )
                        langPath = newPath;
                }
                int languageID = getOSLanguageID();
                // Looks in the subdirectory named by the numeric language ID and falls back to the
                // one named 4.
                imageFile = findImageFile( langPath, String.valueOf( languageID ), imageFile );
            }
        }
        
        // Exits before any native painting if the resolved file is missing, which also covers an
        // i18n name that no directory matched.
        if( !imageFile.equals( noneStr ) ) {
            File imageFileTest = new File( imageFile );
            if( !imageFileTest.exists() ) {
                System.out.println( resources.getString("fileErrStr") );
                System.exit(-1);
            }
        }
            
        setBackground(imageFile, centered, bgColor);
        System.exit(0);
    } //main()
    

   /**
    * Paints colour only for noneStr; otherwise it decodes the image and paints it centered on
    * bgColor or tiled. If decoding or loading fails, it prints errorStr and paints nothing.
    */
   public static void setBackground(String imageFile, boolean centered, String bgColor) {

       Canvas temp;

       if( imageFile.equals( noneStr )) {
           paintBG( false, centered, 0, bgColor );
           return;
       }
       
       String upperCaseFileName = imageFile.toUpperCase();
       image = null;
       
       if( upperCaseFileName.endsWith(".XPM") ){
           // A zero result is taken as success; the width, colour and pixel calls that follow take
           // no file argument and come before freeXpmImage.
           int xpm_id = Xpm.getXpmImage( imageFile );
           if( xpm_id == 0 ){

               int imageWidth = Xpm.getXpmWidth();
                   int imageHeight = Xpm.getXpmHeight();
                   int numColors = Xpm.getXpmNumberOfColors();
                   // Builds an ARGB table from the indexed colour strings so the index array can
                   // be mapped to pixels below.
                   int colormap[] = new int [numColors];
                   for( int i = 0; i < numColors; i++ ) {
                       Integer c = Xpm.getColorRGB( Xpm.getXpmIndexedColorStr( i ) );
                       Color cx = new Color( c.intValue() );
                       colormap[i] = cx.getRGB();
                   }

                   int indices[] = new int [imageWidth * imageHeight];
                   int pixels[] = new int [imageWidth * imageHeight];
                   Xpm.getXpmPixelData( indices );
                       
                   Xpm.freeXpmImage();
                   int index = 0;
                   for( int y = 0; y < imageHeight; y++ ) {
                       for( int x = 0; x < imageWidth; x++ ) {
                           // Both arrays share the same row-major layout, so one running index
                           // serves both.
                           pixels[index] =  colormap[indices[index]];
                               index++;
                       }
                   }

                   image = Toolkit.getDefaultToolkit().createImage( new MemoryImageSource( imageWidth,
                                                                                           imageHeight,
                                                                                           pixels, 0, imageWidth ) );
                   
              } // if xpm loaded
       } else if( upperCaseFileName.endsWith(".BMP") ){
           image = new Bmp().loadBitmap( imageFile );
       } else if( upperCaseFileName.endsWith(".PNG") ){
           image = new Png( imageFile ).getImage();
       }else
           image = Toolkit.getDefaultToolkit().getImage( imageFile );
       
          
    if( image != null ){
           
           temp = new Canvas();
           
           MediaTracker mt = new MediaTracker( temp );
           mt.addImage( image, 1 );
           
           try {
                // Blocks until the image has fully loaded or failed; an interrupt ends the wait
                // early and is ignored.
                mt.waitForID( 1 );
           } catch( InterruptedException e ){ }
           
           if( !mt.isErrorID( 1 ) ){
                // The default toolkit must be an NToolkit here, or the cast throws
                // ClassCastException.
                NToolkit ntk = (NToolkit)Toolkit.getDefaultToolkit();
                temp.setSize( image.getWidth( null ), image.getHeight( null ) );
                // Adding the canvas to a packed frame makes it displayable, which AWT requires
                // before getGraphics returns a graphics object.
                Frame parent = new Frame();
                parent.add( temp );
                parent.pack();
                
                // Make sure our test background image is the same size as its container.
                temp.setSize( image.getWidth( null ), image.getHeight( null ) );
                NGraphics g = (NGraphics)temp.getGraphics();
                ntk.sync();

                // The pixmap handle is freed right after paintBG uses it, and then the helper
                // frame is disposed.
                int pixmap = ntk.getNativePixmapFromImage( g, image );
               
                if( centered )
                    paintBG( true, true, pixmap, bgColor );
                else
                    paintBG( true, false, pixmap, "" );
                ntk.freeNativePixmap( pixmap );
                parent.dispose();     
           }
           else
               System.out.println( errorStr );
       }
       else
           System.out.println( errorStr );
   } // setBackground()

   /**
    * Returns null for OS versions starting with 4, 5.0 or 5.1, and a platform subdirectory name
    * for any other version.
    */
   private static String getPlatformName() {
        String os = System.getProperty("os.version");
        
        if( os.startsWith( "4" ) ) 
            return null;
        else{
            String subOs = os.substring( 0, 3 );
            if( subOs.equals("5.0") || subOs.equals("5.1") )
                return null;
            else
                return new String( "6pack\\" );
        }
    }
    
   /**
    * noneStr passes; any other name must end with one of supportedExts.
    */
   public static boolean isSupportedImageType( String fileName ){
       
       String upperCaseFileName = fileName.toUpperCase();
       if( upperCaseFileName.equals( noneStr ) )
           return true;
          
       for( int i = 0; i < supportedExts.length; i++ )        
           if( upperCaseFileName.endsWith( supportedExts[i] ) )
                   return true;
       
       return false;
       
   }     
    
   /**
    * setBackground calls this with useNative false and address 0 when there is no image to paint.
    */
   public static native int  paintBG( boolean useNative, boolean centered, int imageAddress, String bgColor );


    // Get OS Language ID from default system language
   public static native int  getOSLanguageID();

  /**
   * Returns the directory plus the name it found; when the language directory has no match and
   * lang is not 4, the 4 directory is tried. String concatenation turns a name that is still null
   * into the text null.
   */
  private static String findImageFile( String LangPath, String lang, String file_name ){
      String fullLangPath = new String( LangPath + lang );
      String imageFile = findCompleteImageName( fullLangPath, file_name );     
      if( imageFile == null && !lang.equals( "4" ) ) {    
           fullLangPath = new String( LangPath + "4" );
           imageFile = findCompleteImageName( fullLangPath, file_name );     
      }
      return new String( fullLangPath + "\\" + imageFile );
  }

  private static boolean nameHasExtension( String name ) {
     if( name.indexOf( "." ) == -1 )
         return false;
     else
         return true;
  }
  /**
   * A name with a dot is checked as given; one without a dot is tried with each default extension
   * in order, so name.bmp wins over name.png. Returns the bare file name, or null.
   */
  private static String findCompleteImageName( String path, String filename ){
     if( nameHasExtension( filename )) {
        File imageFileTest = new File( path, filename );
        if( imageFileTest.isFile() ) {
           return filename;
        } else {
           return null;
        }
     } else {
         for( int i = 0; i < defaultExts.length; i++ ) {
            String fullName = new String( filename + defaultExts[i] );
            File imageFileTest = new File( path, fullName );
            if( imageFileTest.isFile() )
                return fullName;
        }
        return null;
     }
  }
  /**
   * Returns 0 when the library loads and -1 when it cannot be found or linked.
   */
  public static int loadNative() {
    int error_code = 0;
    try {
        System.loadLibrary("nwbg");
    } catch( UnsatisfiedLinkError e ) {
        error_code = -1;
    }
    return error_code;
  }  
}
