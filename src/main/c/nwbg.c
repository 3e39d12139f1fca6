/*
 * nwbg: the native half of SetBG, Png and Xpm. It paints the root window of the X display that
 * DISPLAY names, tells the OS language, and decodes PNG files with libpng and XPM files with
 * libXpm. A decoded image is kept here until the Java side has copied it.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <X11/Xlib.h>
#include <X11/xpm.h>
#include <png.h>

static png_image pngImage;
static png_bytep pngPixels = NULL;

static XpmImage xpmImage;
static int xpmLoaded = 0;

/*
 * useNative false paints the color bgColor. Otherwise imageAddress is an X pixmap: tiled, or
 * centered on a root-sized pixmap filled with bgColor. Returns 1 when the display does not open
 * and 2 when the color does not parse.
 */
JNIEXPORT jint JNICALL Java_SetBG_paintBG( JNIEnv *env, jclass cls, jboolean useNative,
                                           jboolean centered, jint imageAddress, jstring bgColor )
{
    Display *dpy = XOpenDisplay( NULL );
    int screen, result = 0;
    Window root;
    Colormap colormap;
    XColor color;
    const char *colorName;

    if( dpy == NULL )
        return 1;
    screen = DefaultScreen( dpy );
    root = RootWindow( dpy, screen );
    colormap = DefaultColormap( dpy, screen );
    colorName = (*env)->GetStringUTFChars( env, bgColor, NULL );

    if( ( !useNative || centered ) &&
        ( !XParseColor( dpy, colormap, colorName, &color ) || !XAllocColor( dpy, colormap, &color ) ) )
        result = 2;
    else if( !useNative )
        XSetWindowBackground( dpy, root, color.pixel );
    else if( !centered )
        XSetWindowBackgroundPixmap( dpy, root, (Pixmap)imageAddress );
    else {
        Window imageRoot;
        int x, y;
        unsigned int width, height, border, depth;
        int rootWidth = DisplayWidth( dpy, screen ), rootHeight = DisplayHeight( dpy, screen );
        Pixmap background = XCreatePixmap( dpy, root, rootWidth, rootHeight, DefaultDepth( dpy, screen ) );
        GC gc = XCreateGC( dpy, background, 0, NULL );

        XGetGeometry( dpy, (Pixmap)imageAddress, &imageRoot, &x, &y, &width, &height, &border, &depth );
        XSetForeground( dpy, gc, color.pixel );
        XFillRectangle( dpy, background, gc, 0, 0, rootWidth, rootHeight );
        XCopyArea( dpy, (Pixmap)imageAddress, background, gc, 0, 0, width, height,
                   ( rootWidth - (int)width ) / 2, ( rootHeight - (int)height ) / 2 );
        XSetWindowBackgroundPixmap( dpy, root, background );
        XFreeGC( dpy, gc );
        /* The root window keeps its own reference to the pixmap. */
        XFreePixmap( dpy, background );
    }
    if( result == 0 )
        XClearWindow( dpy, root );

    (*env)->ReleaseStringUTFChars( env, bgColor, colorName );
    XCloseDisplay( dpy );
    return result;
}

/*
 * The language of LC_ALL, LC_MESSAGES or LANG, the first one set, on the original OS's
 * numbering. Anything else is English, 4.
 */
JNIEXPORT jint JNICALL Java_SetBG_getOSLanguageID( JNIEnv *env, jclass cls )
{
    static const char *variables[] = { "LC_ALL", "LC_MESSAGES", "LANG" };
    static const struct { const char *code; int id; } languages[] = {
        { "en", 4 }, { "fr", 6 }, { "de", 7 }, { "it", 8 }, { "ja", 9 }, { "es", 14 }
    };
    const char *locale = NULL;
    unsigned int i;

    for( i = 0; i < sizeof( variables ) / sizeof( variables[0] ) && ( locale == NULL || *locale == 0 ); i++ )
        locale = getenv( variables[i] );
    if( locale != NULL )
        for( i = 0; i < sizeof( languages ) / sizeof( languages[0] ); i++ )
            if( strncmp( locale, languages[i].code, 2 ) == 0 )
                return languages[i].id;
    return 4;
}

/* Decodes the file as 8-bit RGBA and keeps it. 0 on success. */
JNIEXPORT jint JNICALL Java_Png_pngInit( JNIEnv *env, jclass cls, jstring path )
{
    const char *fileName = (*env)->GetStringUTFChars( env, path, NULL );
    int result = 1;

    free( pngPixels );
    pngPixels = NULL;
    memset( &pngImage, 0, sizeof( pngImage ) );
    pngImage.version = PNG_IMAGE_VERSION;
    if( png_image_begin_read_from_file( &pngImage, fileName ) ) {
        pngImage.format = PNG_FORMAT_RGBA;
        pngPixels = malloc( PNG_IMAGE_SIZE( pngImage ) );
        if( pngPixels != NULL && png_image_finish_read( &pngImage, NULL, pngPixels, 0, NULL ) )
            result = 0;
    }
    png_image_free( &pngImage );
    (*env)->ReleaseStringUTFChars( env, path, fileName );
    return result;
}

JNIEXPORT jint JNICALL Java_Png_getPngWidth( JNIEnv *env, jclass cls )
{
    return pngImage.width;
}

JNIEXPORT jint JNICALL Java_Png_getPngHeight( JNIEnv *env, jclass cls )
{
    return pngImage.height;
}

/* Fills pixels with 0xAARRGGBB values, row by row. */
JNIEXPORT jint JNICALL Java_Png_getPngPixelData( JNIEnv *env, jclass cls, jintArray pixels )
{
    jint *out = (*env)->GetIntArrayElements( env, pixels, NULL );
    png_uint_32 i;

    for( i = 0; i < pngImage.width * pngImage.height; i++ ) {
        png_bytep p = pngPixels + 4 * i;
        out[i] = ( (jint)p[3] << 24 ) | ( p[0] << 16 ) | ( p[1] << 8 ) | p[2];
    }
    (*env)->ReleaseIntArrayElements( env, pixels, out, 0 );
    return 0;
}

/* libXpm's result: 0 (XpmSuccess) when the file loaded. */
JNIEXPORT jint JNICALL Java_Xpm_getXpmImage( JNIEnv *env, jclass cls, jstring path )
{
    const char *fileName = (*env)->GetStringUTFChars( env, path, NULL );
    int result;

    if( xpmLoaded )
        XpmFreeXpmImage( &xpmImage );
    result = XpmReadFileToXpmImage( (char *)fileName, &xpmImage, NULL );
    xpmLoaded = ( result >= 0 );
    (*env)->ReleaseStringUTFChars( env, path, fileName );
    return result;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmWidth( JNIEnv *env, jclass cls )
{
    return xpmImage.width;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmHeight( JNIEnv *env, jclass cls )
{
    return xpmImage.height;
}

JNIEXPORT jint JNICALL Java_Xpm_getXpmNumberOfColors( JNIEnv *env, jclass cls )
{
    return xpmImage.ncolors;
}

/* The color of table entry index: its color visual, else grey, 4-level grey or mono. */
JNIEXPORT jstring JNICALL Java_Xpm_getXpmIndexedColorStr( JNIEnv *env, jclass cls, jint index )
{
    XpmColor *entry = &xpmImage.colorTable[index];
    char *color = entry->c_color ? entry->c_color : entry->g_color ? entry->g_color :
                  entry->g4_color ? entry->g4_color : entry->m_color;

    return color ? (*env)->NewStringUTF( env, color ) : NULL;
}

/* Fills indices with color table indices, row by row. */
JNIEXPORT jint JNICALL Java_Xpm_getXpmPixelData( JNIEnv *env, jclass cls, jintArray indices )
{
    (*env)->SetIntArrayRegion( env, indices, 0, xpmImage.width * xpmImage.height, (jint *)xpmImage.data );
    return 0;
}

JNIEXPORT void JNICALL Java_Xpm_freeXpmImage( JNIEnv *env, jclass cls )
{
    if( xpmLoaded )
        XpmFreeXpmImage( &xpmImage );
    xpmLoaded = 0;
}
