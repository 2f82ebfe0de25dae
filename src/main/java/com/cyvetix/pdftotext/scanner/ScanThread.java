/*
 * Runs page detection for the camera on its own Looper thread and reports back on the main thread.
 * Each preview frame's outline is compared with the previous one; after STABLE_FRAMES matching
 * frames a capture is requested, while the outline is drawn on the HUD. A capture is decoded,
 * falling back to the last preview frame, and returned as a ScanFrame, straightened when asked.
 * lastOutline, stableCount and lastPreview are touched only from handleMessage, so they need no
 * locking. ImageScanner reuses the static decode, findPage and warp.
 */
package com.cyvetix.pdftotext.scanner;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.shapes.PathShape;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import org.opencv.core.CvException;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the page outline in camera frames off the main thread. Requests: what 1 = preview frame
 * (outline drawn on the HUD, a capture is asked for once the outline holds), what 2 = captured
 * picture (answered with a ScanFrame). Listener calls are posted to the given main-thread Handler.
 */
public class ScanThread
        extends HandlerThread
        implements Handler.Callback
{
    /**
     * All calls arrive on mainHandler's thread.
     */
    public interface ScanListener
    {
        void hideDetectingLayout();

        void showDetectingLayout();

        void onFrameDone();

        void onCaptureRequested();

        void onScanReady( ScanFrame frame );
    }

    // Consecutive preview frames with the same outline before a capture is asked for
    static final int STABLE_FRAMES = 3;
    // Corners may move this share of the frame's longer side and still count as the same outline
    static final double STABLE_TOLERANCE = 0.04;

    private final Handler mainHandler;
    private final HUDCanvasView hud;
    /**
     * Must be set before the first request: the posted runnables call it with no null check.
     */
    private ScanListener listener;
    /**
     * Created on the first sendRequest, once the thread's Looper exists.
     */
    private Handler workHandler;

    /**
     * Outline of the previous preview frame; null when none was found, and after a capture.
     */
    private Point[] lastOutline;
    /**
     * How many preview frames in a row have had a matching outline.
     */
    private int stableCount;
    // Latest preview frame (RGBA); stands in for a capture whose picture cannot be decoded
    private Mat lastPreview;

    public ScanThread( Handler mainHandler, HUDCanvasView hud )
    {
        super( "ScanThread" );
        this.mainHandler = mainHandler;
        this.hud = hud;
    }

    public void setListener( ScanListener listener )
    {
        this.listener = listener;
    }

    /**
     * Synchronized so concurrent callers create only one workHandler; getLooper waits for a
     * started thread's Looper and returns null when the thread is not alive.
     */
    public synchronized void sendRequest( int what, ScanRequest request )
    {
        if ( workHandler == null )
        {
            Looper looper = getLooper();
            if ( looper == null )
            {
                // Not started or already quit
                request.image.release();
                return;
            }
            workHandler = new Handler( looper, this );
        }
        workHandler.obtainMessage( what, request ).sendToTarget();
    }

    @Override
    public boolean handleMessage( Message msg )
    {
        if ( msg.what == 1 )
        {
            processPreview( (ScanRequest) msg.obj );
        }
        else if ( msg.what == 2 )
        {
            processCapture( (ScanRequest) msg.obj );
        }
        return true;
    }

    private void processPreview( final ScanRequest request )
    {
        Mat frame = request.image;
        // Detection runs on the full RGBA frame; findPage shrinks its own copy.
        Point[] outline = findPage( frame );
        final PathShape shape = outline != null && request.drawOutline ? hudShape( outline, frame ) : null;
        // Line width scales with the frame, e.g. about 8.5 for a 1280-wide frame.
        final float strokeWidth = Math.max( frame.cols(), frame.rows() ) / 150f;

        boolean capture = false;
        if ( outline != null && !request.previewOnly )
        {
            // A first outline, or one that moved, restarts the count at 1; three frames in a row
            // within tolerance reach 3 and ask for a capture.
            stableCount = sameOutline( lastOutline, outline, frame ) ? stableCount + 1 : 1;
            if ( stableCount >= STABLE_FRAMES )
            {
                capture = true;
                // Reset so another capture needs a fresh run of matching frames.
                stableCount = 0;
            }
        }
        else
        {
            stableCount = 0;
        }
        lastOutline = outline;
        if ( lastPreview != null )
        {
            lastPreview.release();
        }
        // The frame is kept, not released, so a capture can fall back on it; the one it replaces
        // is freed.
        lastPreview = frame;

        // The detecting layout shows only while auto-detection is on and no page is found.
        final boolean detecting = outline == null && !request.previewOnly;
        final boolean requestCapture = capture;
        mainHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                hud.clearElements();
                if ( shape != null )
                {
                    Paint fill = new Paint( Paint.ANTI_ALIAS_FLAG );
                    fill.setColor( Color.argb( 64, 0, 200, 83 ) );
                    Paint outlinePaint = new Paint( Paint.ANTI_ALIAS_FLAG );
                    outlinePaint.setColor( Color.rgb( 0, 200, 83 ) );
                    outlinePaint.setStrokeWidth( strokeWidth );
                    hud.addElement( shape, fill, outlinePaint );
                }
                if ( detecting )
                {
                    listener.showDetectingLayout();
                }
                else
                {
                    listener.hideDetectingLayout();
                }
                listener.onFrameDone();
                if ( requestCapture )
                {
                    listener.onCaptureRequested();
                }
            }
        } );
    }

    private void processCapture( ScanRequest request )
    {
        // decode gives null for a Mat that is not encoded image bytes, such as an empty one.
        Mat picture = decode( request.image );
        if ( picture != null )
        {
            request.image.release();
        }
        else if ( lastPreview != null )
        {
            // No usable picture (e.g. the camera gave no JPEG bytes): the latest preview frame is used
            picture = new Mat();
            // Converted into a new Mat, so lastPreview stays intact for later captures.
            Imgproc.cvtColor( lastPreview, picture, Imgproc.COLOR_RGBA2BGR );
            request.image.release();
        }
        else
        {
            // Neither source worked: the request's own Mat becomes the frame's original, and
            // releasing the ScanFrame frees it.
            picture = request.image;
        }
        // Auto-capture starts over after every capture.
        stableCount = 0;
        lastOutline = null;

        // With correctPerspective off, processed stays null.
        Point[] outline = request.correctPerspective ? findPage( picture ) : null;
        final ScanFrame frame = new ScanFrame( picture, outline == null ? null : warp( picture, outline ) );
        mainHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                hud.clearElements();
                listener.onScanReady( frame );
            }
        } );
    }

    /**
     * The bytes of an 8-bit single-channel Mat decoded as an image file (BGR), or null when they
     * are not one.
     */
    static Mat decode( Mat encoded )
    {
        // imdecode needs the bytes as one buffer; reshape(1, 1) views them as a single row without
        // copying, which needs continuous single-channel data.
        if ( encoded.empty() || encoded.channels() != 1 || !encoded.isContinuous() )
        {
            return null;
        }
        try
        {
            Mat picture = Imgcodecs.imdecode( encoded.reshape( 1, 1 ), Imgcodecs.IMREAD_COLOR );
            // IMREAD_COLOR gives three-channel BGR; an empty result means the bytes were not a
            // readable image.
            return picture.empty() ? null : picture;
        }
        catch ( CvException e )
        {
            return null;
        }
    }

    /**
     * The largest four-corner outline in the image (grey, blur, Canny edges, contours,
     * approxPolyDP) covering at least a tenth of it, corners ordered top-left, top-right,
     * bottom-right, bottom-left; null when there is none.
     */
    public static Point[] findPage( Mat image )
    {
        if ( image.empty() )
        {
            return null;
        }
        // Detection runs on a copy whose longer side is at most 500 px
        double scale = Math.min( 1.0, 500.0 / Math.max( image.cols(), image.rows() ) );
        Mat grey = new Mat();
        // RGBA preview frames and BGR captures both become one grey channel; single-channel input
        // is copied as is.
        if ( image.channels() == 4 )
        {
            Imgproc.cvtColor( image, grey, Imgproc.COLOR_RGBA2GRAY );
        }
        else if ( image.channels() == 3 )
        {
            Imgproc.cvtColor( image, grey, Imgproc.COLOR_BGR2GRAY );
        }
        else
        {
            image.copyTo( grey );
        }
        if ( scale < 1.0 )
        {
            Imgproc.resize( grey, grey, new Size(), scale, scale, Imgproc.INTER_AREA );
        }
        Imgproc.GaussianBlur( grey, grey, new Size( 5, 5 ), 0 );
        Mat edges = new Mat();
        Imgproc.Canny( grey, edges, 50, 150 );
        // Closes small gaps in the page's edges
        Imgproc.dilate( edges, edges, new Mat() );

        List<MatOfPoint> contours = new ArrayList<>();
        Mat hierarchy = new Mat();
        Imgproc.findContours( edges, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE );
        // Outlines must beat a tenth of the shrunken image's area, e.g. 18750 px for 500 x 375;
        // each accepted one raises the bar to its own area, so the largest wins.
        double bestArea = grey.total() * 0.1;
        Point[] best = null;
        for ( MatOfPoint contour : contours )
        {
            MatOfPoint2f curve = new MatOfPoint2f( contour.toArray() );
            MatOfPoint2f approx = new MatOfPoint2f();
            // Simplifies with a tolerance of 2% of the perimeter, e.g. 20 px for a 1000 px loop,
            // so slightly bent page edges collapse to four corners.
            Imgproc.approxPolyDP( curve, approx, 0.02 * Imgproc.arcLength( curve, true ), true );
            double area = Math.abs( Imgproc.contourArea( approx ) );
            if ( approx.total() == 4 && area > bestArea )
            {
                MatOfPoint corners = new MatOfPoint( approx.toArray() );
                if ( Imgproc.isContourConvex( corners ) )
                {
                    bestArea = area;
                    best = approx.toArray();
                }
                corners.release();
            }
            curve.release();
            approx.release();
            contour.release();
        }
        grey.release();
        edges.release();
        hierarchy.release();
        if ( best == null )
        {
            return null;
        }

        // e.g. corners (10,10), (90,12), (95,80), (8,85): the sums pick (10,10) and (95,80), and
        // y-x values of -78 and 77 pick (90,12) as top-right and (8,85) as bottom-left.
        Point[] ordered = new Point[4];
        for ( Point p : best )
        {
            // Divided by scale to map back to full-size coordinates.
            Point scaled = new Point( p.x / scale, p.y / scale );
            // Top-left has the smallest x+y, bottom-right the largest; top-right the smallest y-x
            if ( ordered[0] == null || scaled.x + scaled.y < ordered[0].x + ordered[0].y ) ordered[0] = scaled;
            if ( ordered[2] == null || scaled.x + scaled.y > ordered[2].x + ordered[2].y ) ordered[2] = scaled;
            if ( ordered[1] == null || scaled.y - scaled.x < ordered[1].y - ordered[1].x ) ordered[1] = scaled;
            if ( ordered[3] == null || scaled.y - scaled.x > ordered[3].y - ordered[3].x ) ordered[3] = scaled;
        }
        return ordered;
    }

    /**
     * The page inside the outline, straightened to a rectangle as wide as its longer horizontal
     * edge and as high as its longer vertical edge.
     */
    public static Mat warp( Mat image, Point[] corners )
    {
        // e.g. corners (0,0), (100,0), (100,200), (0,200) give a 100 x 200 output, each corner
        // mapped to the output's matching corner.
        double width = Math.max( distance( corners[0], corners[1] ), distance( corners[3], corners[2] ) );
        double height = Math.max( distance( corners[0], corners[3] ), distance( corners[1], corners[2] ) );
        MatOfPoint2f src = new MatOfPoint2f( corners );
        MatOfPoint2f dst = new MatOfPoint2f( new Point( 0, 0 ), new Point( width - 1, 0 ),
                new Point( width - 1, height - 1 ), new Point( 0, height - 1 ) );
        Mat transform = Imgproc.getPerspectiveTransform( src, dst );
        Mat page = new Mat();
        Imgproc.warpPerspective( image, page, transform, new Size( Math.round( width ), Math.round( height ) ) );
        src.release();
        dst.release();
        transform.release();
        return page;
    }

    private static double distance( Point a, Point b )
    {
        return Math.hypot( a.x - b.x, a.y - b.y );
    }

    private static boolean sameOutline( Point[] previous, Point[] outline, Mat frame )
    {
        if ( previous == null )
        {
            return false;
        }
        // e.g. a 640 x 480 frame allows 25.6 px per corner, and every corner must stay within it.
        double tolerance = STABLE_TOLERANCE * Math.max( frame.cols(), frame.rows() );
        for ( int i = 0; i < 4; i++ )
        {
            if ( distance( previous[i], outline[i] ) > tolerance )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The outline in HUD coordinates: the preview is shown turned 90 degrees clockwise (as the
     * saved scan is), so frame point (x, y) lands at (rows - y, x) of a rows x cols area.
     */
    private static PathShape hudShape( Point[] outline, Mat frame )
    {
        // e.g. in a 640-wide, 480-high frame, point (100, 50) goes to (430, 100) in a 480 x 640
        // shape area.
        Path path = new Path();
        int rows = frame.rows();
        path.moveTo( (float) ( rows - outline[0].y ), (float) outline[0].x );
        for ( int i = 1; i < 4; i++ )
        {
            path.lineTo( (float) ( rows - outline[i].y ), (float) outline[i].x );
        }
        path.close();
        // PathShape scales this rows x cols area to whatever size the HUD draws the shape at.
        return new PathShape( path, rows, frame.cols() );
    }
}
