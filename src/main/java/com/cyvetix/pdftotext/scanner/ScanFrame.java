/*
 * Pairs the captured picture with its straightened page so both are handed on and freed together.
 */
package com.cyvetix.pdftotext.scanner;

import org.opencv.core.Mat;

/**
 * A captured picture (BGR) and, when a page was found, the page cut out and straightened.
 */
public class ScanFrame
{
    public final Mat original;
    // null when no page outline was found
    public final Mat processed;

    public ScanFrame( Mat original, Mat processed )
    {
        this.original = original;
        this.processed = processed;
    }

    /**
     * Frees both native Mats; the frame must not be used afterwards.
     */
    public void release()
    {
        original.release();
        if ( processed != null )
        {
            processed.release();
        }
    }
}
