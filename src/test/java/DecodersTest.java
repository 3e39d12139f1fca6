/*
 * Checks the image decoders used for backgrounds. Bmp is run against files from ImageIO's BMP
 * writer at several depths, both row orders and widths that need row padding, against files it
 * must reject, and through its viewer window. Png is run against an ImageIO PNG with a translucent
 * pixel, and Xpm through the native library and its colour string parser. Test files share one
 * temporary folder, and decoded pixels are compared as ARGB ints read back with PixelGrabber.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.bmp.BMPImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.Test;

/** The decoders as SetBG uses them. */
public class DecodersTest {

    /** 3 x 2, four colours in the forms SetBG meets: 3 and 2 hex digits, a name and None. */
    static final String xpm = "/* XPM */\nstatic char *tile[] = {\n\"3 2 4 1\",\n"
        + "\"r c #f00\",\n\"g c #00ff00\",\n\"b c Sky Blue\",\n\". c None\",\n\"rgb\",\n\"b.r\"\n};\n";

    /**
     * Five opaque ARGB colours; sample cycles through them.
     */
    static final int [] palette = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff, 0xff808000 };

    static File folder;

    /**
     * The folder is made on first use and shared by every test in this JVM, so a repeated name
     * such as t.bmp overwrites the earlier file.
     */
    static File file( String name ) throws Exception {
        if( folder == null )
            folder = Files.createTempDirectory( "decoders" ).toFile();
        return new File( folder, name );
    }

    /**
     * grabPixels blocks until the image has delivered its pixels, so this also waits for an Image
     * that is produced asynchronously; the result is w x h default-model ARGB ints, row by row.
     */
    static int [] pixels( Image image, int w, int h ) throws Exception {
        int [] pixels = new int[w * h];
        PixelGrabber grabber = new PixelGrabber( image, 0, 0, w, h, pixels, 0, w );
        assertTrue( grabber.grabPixels() );
        assertEquals( w, grabber.getWidth() );
        return pixels;
    }

    /**
     * Pixel (x, y) gets palette[(x + 2y) mod 5], so (4, 1) gives index 6 mod 5 = 1, green;
     * expected values are read back from the image afterwards, so any mapping by an indexed colour
     * model is already in them.
     */
    static BufferedImage sample( BufferedImage image ) {
        for( int y = 0; y < image.getHeight(); y++ )
            for( int x = 0; x < image.getWidth(); x++ )
                image.setRGB( x, y, palette[( x + 2 * y ) % palette.length] );
        return image;
    }

    /**
     * topDown asks for rows stored top row first; with a null compression the writer keeps its
     * default mode, while a name such as BI_RLE8 forces that encoding.
     */
    static File writeBmp( BufferedImage image, boolean topDown, String compression, String name ) throws Exception {
        File f = file( name );
        ImageWriter writer = ImageIO.getImageWritersByFormatName( "bmp" ).next();
        BMPImageWriteParam param = (BMPImageWriteParam)writer.getDefaultWriteParam();
        param.setTopDown( topDown );
        if( compression != null ){
            param.setCompressionMode( BMPImageWriteParam.MODE_EXPLICIT );
            param.setCompressionType( compression );
        }
        ImageOutputStream out = ImageIO.createImageOutputStream( f );
        writer.setOutput( out );
        writer.write( null, new IIOImage( image, null, null ), param );
        out.close();
        return f;
    }

    /**
     * 4-bit indexed image whose 16-entry colour model holds the palette in its first five entries
     * and zero in the rest; at 4 bits two pixels share a byte, so width 5 gives rows of 3 bytes
     * with the last byte half used.
     */
    static BufferedImage fourBit( int w, int h ) {
        byte [] r = new byte[16], g = new byte[16], b = new byte[16];
        for( int i = 0; i < palette.length; i++ ){
            r[i] = (byte)( palette[i] >> 16 );
            g[i] = (byte)( palette[i] >> 8 );
            b[i] = (byte)palette[i];
        }
        return new BufferedImage( w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel( 4, 16, r, g, b ) );
    }

    @Test
    public void bmpReadsEachDepthAndRowOrderAndPadding() throws Exception {
        // Row bytes before padding: 3 for width 5 and 4 for width 7 at 4 bits, 5 at 8 bits and 15
        // at 24 bits; BMP pads rows to multiples of four, to 4, 4, 8 and 16.
        BufferedImage [] images = { fourBit( 5, 3 ), fourBit( 7, 2 ),
            new BufferedImage( 5, 3, BufferedImage.TYPE_BYTE_INDEXED ),
            new BufferedImage( 5, 3, BufferedImage.TYPE_3BYTE_BGR ) };
        for( int i = 0; i < images.length; i++ ){
            BufferedImage image = sample( images[i] );
            int w = image.getWidth(), h = image.getHeight();
            int [] expected = image.getRGB( 0, 0, w, h, null, 0, w );
            for( boolean topDown : new boolean[] { false, true } ){
                File f = writeBmp( image, topDown, null, "t.bmp" );
                if( topDown ){
                    // The image size field may be 0, and the size is then worked out.
                    byte [] data = Files.readAllBytes( f.toPath() );
                    // Offset 34 is the image size field: 14 bytes of file header, then header
                    // size, width and height at 4 bytes each, planes and bit count at 2 each, and
                    // compression at 4.
                    data[34] = data[35] = data[36] = data[37] = 0;
                    Files.write( f.toPath(), data );
                }
                Image loaded = new Bmp().loadBitmap( f.getPath() );
                assertArrayEquals( "image " + i + " top down " + topDown, expected, pixels( loaded, w, h ) );
            }
        }
    }

    @Test
    public void bmpRejectsOtherFiles() throws Exception {
        BufferedImage image = sample( new BufferedImage( 5, 3, BufferedImage.TYPE_BYTE_INDEXED ) );
        // Bmp is expected to return null, not throw, for RLE8 data, for a PNG file and for a path
        // that does not exist.
        assertNull( new Bmp().loadBitmap( writeBmp( image, false, "BI_RLE8", "rle.bmp" ).getPath() ) );
        File png = file( "t.png" );
        ImageIO.write( image, "png", png );
        assertNull( new Bmp().loadBitmap( png.getPath() ) );
        assertNull( new Bmp().loadBitmap( file( "missing.bmp" ).getPath() ) );
    }

    @Test
    public void bmpViewerShowsTheBitmap() throws Exception {
        File f = writeBmp( sample( new BufferedImage( 6, 4, BufferedImage.TYPE_3BYTE_BGR ) ), false, null, "v.bmp" );
        // The viewer is looked for among all frames by its title, its first content component is
        // taken as a button whose icon is the bitmap, and the frame is disposed so it does not
        // outlive the test.
        Bmp.main( new String[] { f.getPath() } );
        for( Frame frame : Frame.getFrames() ){
            if( frame.isVisible() && frame.getTitle().equals( "BMP Image Test" ) ){
                JButton button = (JButton)( (JFrame)frame ).getContentPane().getComponent( 0 );
                assertEquals( 6, button.getIcon().getIconWidth() );
                assertEquals( 4, button.getIcon().getIconHeight() );
                frame.dispose();
                return;
            }
        }
        // Reached only when no visible frame has that title.
        throw new AssertionError( "no viewer window" );
    }

    @Test
    public void pngDecodesPixelsWithAlpha() throws Exception {
        // The test requires loadNative to return 0 before Png and the Xpm calls are used.
        assertEquals( 0, SetBG.loadNative() );
        BufferedImage image = sample( new BufferedImage( 5, 3, BufferedImage.TYPE_INT_ARGB ) );
        // One pixel with alpha 0x80 checks that translucency survives decoding; a TYPE_INT_ARGB
        // image is written as a PNG with an alpha channel.
        image.setRGB( 1, 1, 0x80123456 );
        File f = file( "a.png" );
        ImageIO.write( image, "png", f );
        assertArrayEquals( image.getRGB( 0, 0, 5, 3, null, 0, 5 ), pixels( new Png( f.getPath() ).getImage(), 5, 3 ) );

        File notPng = file( "not.png" );
        Files.write( notPng.toPath(), "not a png".getBytes() );
        assertNull( new Png( notPng.getPath() ).getImage() );
    }

    @Test
    public void xpmGivesSizeColourTableAndIndices() throws Exception {
        assertEquals( 0, SetBG.loadNative() );
        File f = file( "a.xpm" );
        FileOutputStream out = new FileOutputStream( f );
        out.write( xpm.getBytes() );
        out.close();
        // A status of 0 means the image loaded; the getters and getXpmPixelData below read that
        // loaded image, so they run before freeXpmImage.
        assertEquals( 0, Xpm.getXpmImage( f.getPath() ) );
        assertEquals( 3, Xpm.getXpmWidth() );
        assertEquals( 2, Xpm.getXpmHeight() );
        assertEquals( 4, Xpm.getXpmNumberOfColors() );
        int [] colours = new int[4];
        for( int i = 0; i < 4; i++ )
            colours[i] = Xpm.getColorRGB( Xpm.getXpmIndexedColorStr( i ) ).intValue();
        // #f00 has one digit a channel, moved to the top of the byte, so f gives 0xf0 and red is
        // 0xf00000; Sky Blue comes from rgb.txt and None gives 0.
        assertArrayEquals( new int[] { 0xf00000, 0x00ff00, 0x87ceeb, 0 }, colours );
        // Indices run row by row in the order of the colour table, so rows rgb and b.r become 0,
        // 1, 2 and 2, 3, 0.
        int [] indices = new int[6];
        Xpm.getXpmPixelData( indices );
        Xpm.freeXpmImage();
        assertArrayEquals( new int[] { 0, 1, 2, 2, 3, 0 }, indices );

        // A file that does not exist gives a nonzero status.
        assertNotEquals( 0, Xpm.getXpmImage( file( "missing.xpm" ).getPath() ) );
    }

    @Test
    public void xpmColourStrings() {
        // With one digit a channel, value << 16 >>> 12 is value << 4, so a gives 0xa0; with four
        // digits, >>> 24 keeps the top byte, so 0x1234 gives 0x12.
        assertEquals( Integer.valueOf( 0xa0b0c0 ), Xpm.getColorRGB( "#abc" ) );
        assertEquals( Integer.valueOf( 0x12ab34 ), Xpm.getColorRGB( "#12AB34" ) );
        assertEquals( Integer.valueOf( 0x12ab34 ), Xpm.getColorRGB( "#1234ab563456" ) );
        assertEquals( Integer.valueOf( 0 ), Xpm.getColorRGB( "none" ) );
        assertEquals( Integer.valueOf( 0xf0f8ff ), Xpm.getColorRGB( "AliceBlue" ) );
        // Five digits fail the length check, since (6 - 1) / 3 = 1 and 1 + 3 is not 6; the g makes
        // parseInt throw, which also gives null.
        assertNull( Xpm.getColorRGB( "#12345" ) );
        assertNull( Xpm.getColorRGB( "#12345g" ) );
        assertNull( Xpm.getColorRGB( "no such colour" ) );
    }
}
