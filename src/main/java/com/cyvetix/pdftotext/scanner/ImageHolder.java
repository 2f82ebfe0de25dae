/*
 * Keeps the latest image bytes in one static field; each set replaces the earlier image.
 */
package com.cyvetix.pdftotext.scanner;

/**
 * Keeps the bytes of the last image handed to the scanner (camera photo or picked image) for the
 * rest of the process.
 */
public class ImageHolder
{
    private static byte[] imageData;

    public static synchronized void setImageData( byte[] data )
    {
        imageData = data;
    }

}
