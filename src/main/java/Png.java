/*
 * Wraps native PNG decoding: the constructor calls pngInit on the path and, only when it returns
 * 0, reads width and height, lets getPngPixelData fill a width*height int array and builds an
 * image from it; otherwise getImage returns null.
 */
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

class Png {

  int  imageWidth;
  int  imageHeight;
    
  public static native int getPngPixelData( int[] pixels );
  /**
   * These take no path, so they must follow a pngInit call.
   */
  public static native int getPngWidth();
  public static native int getPngHeight();
  public static native int pngInit( String path );
  
  Image image;
  
  public Png( String path ){
    image = null;
    if( pngInit( path ) == 0 ){
        imageWidth = getPngWidth();
        imageHeight = getPngHeight();
            
        int pixels[] = new int[imageWidth*imageHeight];
        getPngPixelData( pixels );

        image = Toolkit.getDefaultToolkit().createImage( new MemoryImageSource( imageWidth,
                                                                                imageHeight,
                                                                                pixels, 0, imageWidth ) );
    }
  } 
        
  public Image getImage(){
    return image;
  }
}
