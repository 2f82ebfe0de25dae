/*
 * Carries one image and its processing flags to ScanThread, where the message's what value says
 * whether it is a preview frame or a capture.
 */
package com.cyvetix.pdftotext.scanner;

import org.opencv.core.Mat;

/**
 * One job for ScanThread. For a preview frame (what 1) the image is the RGBA frame; for a capture
 * (what 2) it is an 8-bit single-channel Mat whose bytes hold the encoded (JPEG) picture.
 * ScanThread releases the image.
 */
public class ScanRequest
{
    public final Mat image;
    // Preview frames only: the outline is drawn but no capture is asked for (auto-detection off)
    public final boolean previewOnly;
    // Preview frames: the found outline is drawn on the HUD
    public final boolean drawOutline;
    // Captures: the found page is cut out and straightened into ScanFrame.processed
    public final boolean correctPerspective;

    /**
     * All fields are final, so a request cannot change once queued.
     */
    public ScanRequest( Mat image, boolean previewOnly, boolean drawOutline, boolean correctPerspective )
    {
        this.image = image;
        this.previewOnly = previewOnly;
        this.drawOutline = drawOutline;
        this.correctPerspective = correctPerspective;
    }
}
