/*
 * Decodes image file bytes with ScanThread.decode and runs the same findPage and warp as a camera
 * capture, returning both the picture and the straightened page.
 */
package com.cyvetix.pdftotext.scanner;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.imgcodecs.Imgcodecs;

/**
 * Finds the page in an image file's bytes (as ScanThread does for a capture), so the user's
 * photo or picked image gets the same page detection as the camera scanner.
 */
public class ImageScanner
{
    /**
     * Returns the decoded image with the page cut out and straightened (processed is null when no
     * page outline is found), or null when the bytes are not an image or OpenCV is not loaded.
     */
    public static ScanFrame process( byte[] imageData )
    {
        if ( imageData == null || imageData.length == 0 )
        {
            return null;
        }
        try
        {
            // MatOfByte gives the continuous single-channel Mat that decode requires.
            Mat picture = ScanThread.decode( new MatOfByte( imageData ) );
            if ( picture == null )
            {
                return null;
            }
            Point[] outline = ScanThread.findPage( picture );
            return new ScanFrame( picture, outline == null ? null : ScanThread.warp( picture, outline ) );
        }
        catch ( LinkageError | CvException e )
        {
            // LinkageError covers OpenCV's native library not being loaded; CvException covers
            // failures inside OpenCV calls.
            return null;
        }
    }
}
