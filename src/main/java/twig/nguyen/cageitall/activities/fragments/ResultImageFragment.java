/*
 * Renders the final picture off the UI thread. setInformation reads the file name, the moustache
 * list and the draft size from a bundle, then starts FinalRenderer. The renderer loads the source
 * bitmap, draws a watermark in its bottom-right corner, and draws each moustache scaled from draft
 * coordinates to source size and rotated about its pivot. It then publishes the result to the
 * public bitmap field and the ImageView. The instance is retained, so the rendered bitmap survives
 * activity recreation.
 */
package twig.nguyen.cageitall.activities.fragments;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.List;

import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.Utils;
import twig.nguyen.cageitall.data.Moustache;

public class ResultImageFragment extends SherlockFragment
{
    /**
     * Null until FinalRenderer finishes; ResultActivity reads it to decide whether it can save.
     */
    public Bitmap bitmap;
    
    private String inputFilename;
    private List<Moustache> moustaches;
    private Point draftBitmapSize;
    
    private ImageView image;

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps this object and its fields alive across activity recreation.
        setRetainInstance(true);
    }
    
    public void setInformation(Bundle args)
    {
        inputFilename = args.getString("filename");
        moustaches = args.getParcelableArrayList("moustaches");
        draftBitmapSize = new Point(args.getInt("draftBitmapSizeW"), args.getInt("draftBitmapSizeH"));
        
        FinalRenderer renderer = new FinalRenderer();
        renderer.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_resultimage, container, false);
        image = (ImageView)view.findViewById(R.id.imgResult);
        return view;
    }
    
    
    class FinalRenderer extends AsyncTask<Void,Void,Bitmap>
    {
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            // Uses getResources(), so the fragment must already be attached when the task runs.
            Bitmap source = Utils.loadBitmap(getResources(), inputFilename);
            finalDraw(source);
            return source;
        }
        
        @Override
        protected void onPostExecute(Bitmap result)
        {
            bitmap = result;
            // Relies on onCreateView having assigned image before rendering ends.
            image.setImageBitmap(result);
        }
        
        protected void finalDraw(Bitmap source)
        {
            Canvas canvas = new Canvas(source);
            
            Rect scratchRect = new Rect();
            RectF scratchRectF = new RectF();
            float[] scratchPoint = new float[2];
            Drawable d;
            
            // Put watermark
            d = getResources().getDrawable(R.drawable.watermark);
            scratchRectF.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // Sets the watermark height to 15% of the image height. For a 1000 px tall image and a
            // 200 px drawable, scale is 0.75, so the mark is 150 px tall.
            float scale = (float)(source.getHeight() * 0.15 / d.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            matrix.mapRect(scratchRectF);
            // Moves the scaled rectangle so its right and bottom edges meet the image's right and
            // bottom edges.
            scratchRectF.offsetTo(source.getWidth() - scratchRectF.width(), source.getHeight() - scratchRectF.height());
            Utils.copyRectFToRect(scratchRectF, scratchRect);
            d.setBounds(scratchRect);
            d.draw(canvas);
            
            // Put moustaches
            matrix.reset();
            // Maps draft coordinates to source pixels. With a 400x300 draft and a 1600x1200 source
            // both factors are 4, so rect (10,20,110,70) becomes (40,80,440,280).
            matrix.postScale((float) source.getWidth() / draftBitmapSize.x,
                    (float) source.getHeight() / draftBitmapSize.y);
            for (Moustache m : moustaches)
            {
                d = getResources().getDrawable(m.template.drawable);
                matrix.mapRect(scratchRectF, new RectF(m.rect));
                Utils.copyRectFToRect(scratchRectF, scratchRect);
                
                // The pivot goes through the same matrix, so the rotation centre lines up with the
                // scaled rectangle.
                matrix.mapPoints(scratchPoint, new float[] { m.pivotPoint.x, m.pivotPoint.y });
                d.setBounds(scratchRect);
                // save and restore keep each moustache's rotation from carrying over to the next
                // one.
                canvas.save();
                canvas.rotate(m.angle, scratchPoint[0], scratchPoint[1]);
                d.draw(canvas);
                canvas.restore();
            }
        }
    }
}
