/*
 * Draws each list row as a cached bitmap bent around an imaginary cylinder, so rows tilt more and
 * grow darker the farther they sit from the list's vertical centre. drawChild measures that
 * distance, prepareMatrix turns it into a Camera matrix and sets a lighting filter on the shared
 * paint, and the bitmap is then drawn with both.
 */
package component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListView3d extends ListView
{
    private final Camera mCamera = new Camera();
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // light values
    private static final int MAX_INTENSITY = 0xFF;
    private static final int AMBIENT_LIGHT = 55;
    private static final int DIFFUSE_LIGHT = 200;
    private static final float SPECULAR_LIGHT = 70;
    private static final float SHININESS = 200;


    public ListView3d(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime)
    {
        Bitmap childBmp = getChildDrawingCache(child);
        int top = child.getTop();
        int left = child.getLeft();
        int centerChildY = child.getHeight() / 2;
        int centerChildX = child.getWidth() / 2;
        // Positive when the child's centre lies above the list's centre and negative below it,
        // while radius is half the list height.
        int distanceFromCenter = getHeight() / 2 - (child.getTop() + centerChildY);
        int radius = getHeight() / 2;

        prepareMatrix(mMatrix, distanceFromCenter, radius);
        // Shifting by minus the child's centre before the camera transform and back after it makes
        // the rotation pivot on the child's centre. The final shift places the bitmap at the
        // child's position.
        mMatrix.preTranslate(-centerChildX, -centerChildY);
        mMatrix.postTranslate(centerChildX, centerChildY);
        mMatrix.postTranslate(left, top);
        canvas.drawBitmap(childBmp, mMatrix, mPaint);

        return false;
    }

    private void prepareMatrix(Matrix outMatrix, int distanceFromCenter, int radius)
    {
        // Clamping to radius keeps acos and sqrt in range. For example, radius 400 and distance
        // 200 give acos(0.5) = 60° and degree 30; a row at the centre gets degree 0 and a row at
        // the edge gets 90.
        int shift = Math.min(radius, Math.abs(distanceFromCenter));
        float distanceToCenter = (float) Math.sqrt(radius * radius - shift * shift);
        double angle = Math.acos((float) shift / radius);
        double degree = 90.0 - Math.toDegrees(angle);
        mCamera.save();
        mCamera.translate(0.0f, 0.0f, radius - distanceToCenter);
        mCamera.rotateX((float) degree);
        // Rows below the centre use the mirrored 360 - degree only for rotateY and the light,
        // because rotateX has already used the unmirrored value.
        if (distanceFromCenter < 0)
        {
            degree = 360.0 - degree;
        }
        mCamera.rotateY((float) degree);
        mCamera.getMatrix(outMatrix);
        mCamera.restore();
        LightingColorFilter lightingColorFilter = calculateLight((float) degree);
        mPaint.setColorFilter(lightingColorFilter);
    }

    private LightingColorFilter calculateLight(float degree)
    {
        double cosDegree = Math.cos(Math.PI * degree / 180);


        // The cosine is equal for degree and 360 - degree, so the light is symmetric. Degree 30
        // gives 200 * 0.866 = 173, plus 55 = 228. Raising the cosine to the power 200 leaves
        // specular near 0 except close to the centre, where degree 0 gives diffuse 255 and
        // specular 70.
        int diffuse = (int) (DIFFUSE_LIGHT * cosDegree) + AMBIENT_LIGHT;
        int specular = (int) (SPECULAR_LIGHT * Math.pow(cosDegree, SHININESS));

        if (diffuse > MAX_INTENSITY)
        {
            diffuse = MAX_INTENSITY;
        }

        if (specular > MAX_INTENSITY)
        {
            specular = MAX_INTENSITY;
        }

        // multiple the color for the diffuse illumination level for diffuse light
        // and add the specular component
        int light = Color.rgb(diffuse, diffuse, diffuse);
        int highlight = Color.rgb(specular, specular, specular);

        return new LightingColorFilter(light, highlight);
    }

    private Bitmap getChildDrawingCache(View child)
    {
        Bitmap bitmap = child.getDrawingCache();
        if (bitmap == null)
        {
            child.setDrawingCacheEnabled(true);
            child.buildDrawingCache();
            bitmap = child.getDrawingCache();
        }

        return bitmap;
    }
}
