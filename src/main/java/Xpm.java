import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads an XPM file through libXpm in the native nwbg library. The image is kept natively from
 * getXpmImage, which returns 0 when the file loaded, until freeXpmImage. Pixel data holds indices
 * into the color table, whose color strings getColorRGB turns into RGB values.
 */
class Xpm {

  static String rgbFileName = "/usr/share/X11/rgb.txt";
  static HashMap colorNames;

  public static native int getXpmImage( String path );
  public static native int getXpmWidth();
  public static native int getXpmHeight();
  public static native int getXpmNumberOfColors();
  public static native String getXpmIndexedColorStr( int index );
  public static native int getXpmPixelData( int[] indices );
  public static native void freeXpmImage();

  /**
   * Accepts "#" with 1 to 4 hex digits a channel, whose leading bits give the 8-bit channel as in
   * X, "None", which gives black, and the color names of X's rgb.txt in any letter case. Returns
   * null for anything else.
   */
  public static Integer getColorRGB( String color ){
      if( color.startsWith( "#" ) ){
          int digits = ( color.length() - 1 ) / 3;
          if( digits < 1 || digits > 4 || color.length() != 1 + digits * 3 )
              return null;
          int rgb = 0;
          try {
              for( int i = 0; i < 3; i++ ){
                  int value = Integer.parseInt( color.substring( 1 + i * digits, 1 + ( i + 1 ) * digits ), 16 );
                  rgb = ( rgb << 8 ) | ( ( value << 16 ) >>> ( digits * 4 + 8 ) );
              }
          } catch( NumberFormatException e ){
              return null;
          }
          return Integer.valueOf( rgb );
      }
      if( color.equalsIgnoreCase( "None" ) )
          return Integer.valueOf( 0 );
      if( colorNames == null )
          colorNames = readColorNames();
      return (Integer)colorNames.get( color.toLowerCase() );
  }

  /**
   * Each line of rgb.txt is red, green and blue in decimal, then the name. Lines starting with '!'
   * are comments. A missing file leaves the table empty.
   */
  private static HashMap readColorNames(){
      HashMap names = new HashMap();
      try {
          BufferedReader in = new BufferedReader( new FileReader( rgbFileName ) );
          String line;
          while( ( line = in.readLine() ) != null ){
              String [] fields = line.trim().split( "\\s+", 4 );
              if( fields.length < 4 || fields[0].startsWith( "!" ) )
                  continue;
              int rgb = ( Integer.parseInt( fields[0] ) << 16 ) | ( Integer.parseInt( fields[1] ) << 8 ) |
                        Integer.parseInt( fields[2] );
              names.put( fields[3].toLowerCase(), Integer.valueOf( rgb ) );
          }
          in.close();
      } catch( IOException e ){
      }
      return names;
  }
}
