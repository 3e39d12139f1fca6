/*
 * Decodes an uncompressed 4-, 8- or 24-bit BMP file into a java.awt.Image and can show it in a
 * window. loadBitmap reads the 14-byte file header and the 40-byte info header into fields, checks
 * the signature, header size, compression and depth through the getters, and then stores size and
 * depth in fields that the read*Image methods use to fill pixelData as top-down ARGB rows. The
 * colour table and then the pixel rows are read from the stream in sequence, so each reader relies
 * on the stream sitting just past what was read before it. The fields hold the state of the last
 * load, and each load overwrites them.
 */
import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.MemoryImageSource;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;

class Bmp {

    /**
     * Decoded pixels, one opaque ARGB int per pixel, in row-major order from the top row; each
     * loadBitmap call replaces it.
     */
    int pixelData[];
    /**
     * Raw 14-byte file header; isBMType reads the signature from its first two bytes.
     */
    byte headerBytes[];
    /**
     * Raw 40-byte info header; every get* helper decodes a little-endian field from fixed offsets
     * in it.
     */
    byte infoBytes[];

    /**
     * Ends the JVM when the user closes the demo frame; windowClosed only logs.
     */
    static class MyWindowListener extends WindowAdapter {
        private Bmp outer;

        public MyWindowListener(Bmp bmp) {
            super();
            outer = bmp;
        }      

        public void windowClosed(WindowEvent event) {
            System.out.println(" windowClosed: ");
        }

        public void windowClosing(WindowEvent event) {
            System.exit(0);
        }
    } // MyWindowListener  
 
    /**
     * Sizes of the file header and the info header as laid out in the file; loadBitmap rejects any
     * info header whose declared size is not 40.
     */
    int HEADER_LENGTH = 14; 
    int INFO_LENGTH = 40;     
    /**
     * Byte count of the pixel array including row padding, taken from the header or computed by
     * getImageSize; the readers divide it by imageHeight to get the padded row length.
     */
    int imageSize;     
    int imageWidth;
    /**
     * Stored non-negative; a negative header height is turned into the invert flag in loadBitmap.
     */
    int imageHeight;
    int imagePlanes;
    int imageBitsPerPixel;    

    public Bmp() {
    }

    /**
     * Returns the decoded image, or null on a rejected header, an unsupported depth or any
     * exception; the stream is closed on each of these paths.
     */
    public Image loadBitmap( String name ) {
        int invert = 0;
        FileInputStream in = null;

        try {
            in = new FileInputStream( name );

            // Both headers are read before any check because every later getter indexes these
            // arrays.
            headerBytes = new byte[HEADER_LENGTH];
            in.read( headerBytes, 0, HEADER_LENGTH );            
            infoBytes = new byte[INFO_LENGTH];
            in.read( infoBytes, 0, INFO_LENGTH );

            if( !isBMType() ){
                in.close();
                return null;
            }

            // Only the 40-byte info header layout is accepted, since all the offsets used below
            // assume it.
            if( getInfoHeaderSize() != INFO_LENGTH ){
                in.close();
                return null;
            }

            if( isImageCompressed() ){
                System.out.println( "Exit, image is compressed" );
                in.close();
                return null;
            }
            
            imageBitsPerPixel = getImageBitsPerPixel();
            if( !isSupportedDepth( imageBitsPerPixel ) ){
                in.close();
                return null;
            }            

            imageWidth = getImageWidth();
            imageHeight = getImageHeight();
            imagePlanes = getImagePlanes();


            // A negative height marks rows stored top to bottom; the readers always flip rows as
            // if stored bottom-up, so the flag triggers a second flip after reading. Example:
            // height -10 gives invert 1 and imageHeight 10.
            if( imageHeight < 0 ){
                invert = 1;
                imageHeight *= -1;
            }
            imageSize = getImageSize( imageWidth, imageHeight, imageBitsPerPixel );

            if( imageBitsPerPixel == 24 ){
                readTrueColorImage( in );
            }
            else if( imageBitsPerPixel == 8 ){
                read256ColorImage( in );
            }

            else if( imageBitsPerPixel == 4 ){
                read16ColorImage( in );

            }
            else {
                System.out.print( "Not a 24, 8 or 4-bit Windows Bitmap" );
                System.out.println( " aborting..." );
                in.close();
                return null;
            }

            in.close();

            // Undoes the readers' bottom-up flip for top-down files.
            if( invert == 1 ){
                pixelData = invertImage( pixelData, imageWidth, imageHeight );
            }

            // With offset 0 and scan width imageWidth, MemoryImageSource reads pixelData as
            // consecutive rows.
            return Toolkit.getDefaultToolkit().createImage( new MemoryImageSource( imageWidth,
                                                                                  imageHeight,
                                                                                  pixelData, 0,
                                                                                  imageWidth ) );
        } 
        catch( Exception e ) {
            System.out.println( "Caught exception in loadbitmap! " + e );
            e.printStackTrace(System.out);
            try {
                if( in != null )
                    in.close();
            } catch( IOException ce ) {
            }
            return null;
        }
    }

    // Need to look into file header to determine the file type
    private boolean isBMType() {

        // The signature is the two ASCII bytes B and M at the start of the file header.
        if(( headerBytes[0] != 'B') || ( headerBytes[1] != 'M') )
            return false;
        else
            return true;
    }

    // We will use non-compressed files
    protected boolean isImageCompressed(){
        // Compression field at info offsets 16 to 19; any non-zero value counts as compressed.
        int biCompression =  ((infoBytes[19] << 24) | (infoBytes[18] << 16) |
                              (infoBytes[17] << 8) | ((infoBytes[16] )));

        if (biCompression == 0)
            return false;
        else
            return true;
    }

    protected boolean isSupportedDepth( int depth ){

        if( depth == 4 || depth == 8 || depth == 24 )
            return true;
        else
            return false;

    }

    /**
     * Little-endian 32-bit file size from bytes 2 to 5 of the file header; each byte is masked
     * with 0xFF so a negative byte does not sign-extend over the higher ones.
     */
    private int getFileSize( byte []hdr ) {
        return( ((hdr[5] & 0xFF) << 24) | ((hdr[4] & 0xFF) << 16) |
                ((hdr[3] & 0xFF) << 8) | ((hdr[2] & 0xFF) ) );
    }

    /**
     * Declared header length, little-endian at info offsets 0 to 3.
     */
    private int getInfoHeaderSize() {
        return( ((infoBytes[3] & 0xFF) << 24) | ((infoBytes[2] & 0xFF) << 16) |
                ((infoBytes[1] & 0xFF) << 8) | ((infoBytes[0] & 0xFF)) );
    }

    /**
     * Width at info offsets 4 to 7.
     */
    private int getImageWidth() {
        return( ((infoBytes[7] & 0xFF) << 24) | ((infoBytes[6] & 0xFF) << 16) |
                ((infoBytes[5] & 0xFF) << 8) | ((infoBytes[4] & 0xFF)) );
    }

    /**
     * Height at info offsets 8 to 11; it may be negative, which loadBitmap treats as top-down
     * storage.
     */
    private int getImageHeight() {
        return( ((infoBytes[11] & 0xFF) << 24) | ((infoBytes[10] & 0xFF) << 16) |
                ((infoBytes[9] & 0xFF) << 8) | ((infoBytes[8] & 0xFF)) );
    }


    /**
     * 16-bit plane count at info offsets 12 and 13.
     */
    private int getImagePlanes() {
        return( ((infoBytes[13] & 0xFF) << 8) | ((infoBytes[12])&0xFF) );
    }

    /**
     * 16-bit bits per pixel at info offsets 14 and 15.
     */
    private int getImageBitsPerPixel() {
        return ( ((infoBytes[15] & 0xFF) << 8) | ((infoBytes[14]) )&0xFF );     
    }

    /**
     * Uses the stored size at offsets 20 to 23; when that is zero, each row's bit count is rounded
     * up to a multiple of 32. Example: width 5 at 24 bits gives 120 bits, and (120 + 31) & ~31 =
     * 128 bits, so 16 bytes per row, times height.
     */
    private int getImageSize(int width, int height, int bitsPerPixel ){
        int imageSize = ( ((infoBytes[23] & 0xFF) << 24) | ((infoBytes[22] & 0xFF) << 16) |
                          ((infoBytes[21] & 0xFF) << 8) | ((infoBytes[20] )&0xFF) );

        if( imageSize == 0 )
            imageSize = ( ( (((width * bitsPerPixel) + 31) & ~31) >> 3) * height );
        return imageSize;
    }

    /**
     * Number of colour table entries at info offsets 32 to 35; readColorMap treats zero as the
     * full table for the bit depth.
     */
    private int getColorsUsed() {
        return( ((infoBytes[35] & 0xFF) << 24) | ((infoBytes[34] & 0xFF) << 16) |
                ((infoBytes[33] & 0xFF) << 8) | ((infoBytes[32] & 0xFF)) );
    }

    /**
     * Returns a new array with the row order reversed: row y of the result is row h - 1 - y of the
     * input, so applying it twice restores the original.
     */
    private int [] invertImage( int[] original, int w, int h ){

        int temp[] = new int [ original.length ];

        for( int y = 0; y < h; y++ ){
            for(int x = 0; x < w; x++ ){
                temp[(y * w) + x] = original[((h - 1 - y) * w) + x];
            }
        }

        return temp;

    } //invertImage()

    /**
     * Reads the colour table that follows the headers and returns it as opaque ARGB ints, or null
     * if the read throws. Each entry takes 4 bytes in blue, green, red, reserved order, and the
     * reserved byte is skipped. With no colours-used count, 8 bits gives 1 << 8 = 256 entries and
     * 4 bits gives 16.
     */
    protected int[] readColorMap( FileInputStream in, int bitsPerPixel ) {

        int colormap[];
        int nColors;
        int bytesPerRgb;
        byte mapbuf[] = null;
        int buffSize;
        int offset, i;


        nColors = getColorsUsed();

        if( nColors > 0 )
            buffSize = nColors;
        else
            buffSize = 1 << bitsPerPixel; // number of entries in color map

        bytesPerRgb = 4;

        colormap = new int[buffSize];
        mapbuf = new byte[buffSize*bytesPerRgb];

        try{
            in.read( mapbuf, 0, buffSize*bytesPerRgb );
        }
        catch( IOException e ){
            return null;
        }

        offset=0;

        for( i = 0; i < buffSize; i++ ){
            colormap[i] = (255 << 24) | ( (mapbuf[offset+2]&0xFF)<<16 ) | ((mapbuf[offset+1]&0xFF)<<8) | ((mapbuf[offset])&0xFF);
            offset+=bytesPerRgb;
        }

        return colormap;
    }// readColorMap()


    /**
     * Reads 3 bytes per pixel in blue, green, red order and writes file row y to output row
     * imageHeight - 1 - y, because rows are stored bottom-up.
     */
    public boolean readTrueColorImage( FileInputStream in ) throws IOException {
        // Padding per row is the padded row length minus the pixel bytes; for width 5, a 16-byte
        // row gives 16 - 15 = 1 byte skipped after each row.
        int numPaddingBytes = imageSize / imageHeight - (imageWidth * 3);
        pixelData = new int[imageHeight * imageWidth];
        byte temp[] = new byte[((imageWidth + numPaddingBytes) * 3) * imageHeight];

        in.read( temp, 0, ( (imageWidth + numPaddingBytes) * 3 ) * imageHeight );

        int i = 0;
        for( int y = 0; y < imageHeight; y++ ){
            for( int x = 0; x < imageWidth; x++ ){
                pixelData[(imageWidth * (imageHeight - y - 1) ) + x] = (255 << 24) | ((temp[i+2]&0xFF) << 16) |
                    ((temp[i+1]&0xFF) << 8) | (temp[i]&0xFF);
                i = i + 3;
            }
            i += numPaddingBytes;
        }

        return true;
    }

    /**
     * Maps each byte of a row through the colour table and flips rows as readTrueColorImage does;
     * a byte beyond the table length ends the read with false after closing the stream.
     */
    public boolean read256ColorImage( FileInputStream in ) throws IOException {

        int colormap[] = readColorMap( in, imageBitsPerPixel );
        if( colormap == null ){
            in.close();
            return false;
        }

        // Each pixel is one byte, so padding is the padded row length minus the width; width 5
        // with an 8-byte row leaves 3.
        int numPadBytes = (imageSize / imageHeight - imageWidth);

        pixelData = new int[imageWidth * imageHeight];
        byte temp[] = new byte[(imageWidth + numPadBytes) * imageHeight];

        in.read( temp, 0, ( imageWidth + numPadBytes ) * imageHeight );

        // Construct the pixels array here
        int i = 0;
        try{
            for( int y = 0; y < imageHeight; y++ ){
                for( int x = 0; x < imageWidth; x++ ){
                    pixelData[imageWidth*(imageHeight - y - 1) + x] = colormap[temp[i]&0xFF];
                    i++;
                }
                i += numPadBytes;
            }
            return true;
        }
        catch( ArrayIndexOutOfBoundsException e  ) {
            in.close();
            return false;
        }
    }

    /**
     * Unpacks two pixels per byte, high nibble first, and reads source rows from the end of the
     * buffer so the bottom-up file rows come out top-down.
     */
    public boolean read16ColorImage( FileInputStream in ) throws IOException {

        int colormap[] = readColorMap( in, imageBitsPerPixel );
        if( colormap == null ){
            in.close();
            return false;
        }

        int numPadBytes = 0;
        // We will probably need to adjust for the word boundary.
        if( (imageWidth % 8) != 0 ){
            if( (imageWidth % 8) > 6 )
                numPadBytes = 0;
            else if( (imageWidth % 8) <= 2 )
                numPadBytes = 3;
            else if( (imageWidth % 8) <= 4 )
                numPadBytes = 2;
            else //<=6
                numPadBytes = 1;
        }

        pixelData = new int [imageWidth * imageHeight];
        byte temp[] = new byte[((imageWidth+1)/2 + numPadBytes) * imageHeight];

        in.read( temp, 0, ((imageWidth+1)/2 + numPadBytes) * imageHeight );

        // Construct the pixels array here
        int i = 0, pxCount;
        byte colorIndex;
        for( int y = 0; y < imageHeight; y++ ){
            // Start of the source row for output row y, counted back from the last row in the
            // buffer.
            i = ((imageHeight - 1 - y) * ((imageWidth+1)/2 + numPadBytes));
            pxCount = 0;
            for( int x = 0; x < imageWidth; x++, i++ ){
                colorIndex = temp[i];
                pixelData[(y * imageWidth) + x] = colormap[ ((colorIndex >> 4) & 0x0f) ];

                pxCount++;
                // x is advanced here and again by the loop, so each pass consumes one byte and
                // yields two pixels, while i advances once per byte.
                x++;
                // For an odd width the last byte's low nibble is padding, so the row stops after
                // its high nibble.
                if( pxCount == imageWidth )
                    break;
                pixelData[(y * imageWidth) + x] = colormap[ (colorIndex & 0x0f) ];
                pxCount++;
            }
        } // for

        return true;

    }

    /**
     * Demo entry point: loads the file named by the first argument, or a fixed default path, and
     * shows it if decoding succeeded.
     */
    public static void main (String[] args) {

        Bmp bmp = new Bmp();
        String imageName;
        Image image;
        if ( args.length > 0 )
            imageName = args[0];
        else
            imageName = new String("c:\\test.bmp");

        image = bmp.loadBitmap( imageName );
        if( image != null )
            bmp.showIt( image );

    } // main

    /**
     * Shows the image as the icon of a button in a packed frame; closing the frame ends the
     * program through MyWindowListener.
     */
    public void showIt(Image image) {

        // Create a frame, add image button
        JFrame frame = new JFrame("BMP Image Test");

        JButton button = new JButton( "test", new ImageIcon( image ) );
        frame.addWindowListener( new MyWindowListener(this) );
        frame.getContentPane().add( button, BorderLayout.CENTER  );
        frame.pack();
        frame.show();

    } // showIt
} // class
