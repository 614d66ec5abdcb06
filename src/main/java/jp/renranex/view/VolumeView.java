/*
 * Draws a volume meter as three concentric circles on black, with radii scaled by the current
 * volume. The setters store their value and invalidate, so the next onDraw reflects it; active
 * mode uses orange and green, inactive uses translucent gray.
 */
package jp.renranex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class VolumeView extends View {
    private float _volume=0.0f;
    boolean _active = false;

    public VolumeView(Context context) {
        super(context);
    }
    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public void SetVolume(float volume)
    {
        _volume = volume;
        invalidate();
    }
    public void SetActive(boolean active)
    {
        _active = active;
        invalidate();
    }
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawColor(Color.BLACK);
        Paint p=new Paint();
        int cx=getWidth()/2;
        int cy=getHeight()/2;
        int big= getWidth()*3/4;
        // Radii come from three quarters of the width by integer division. For a width of 400, big
        // is 300, so a volume of 1.0 gives radii 150, 75 and 37.
        int container =(int)(_volume * (big/2));
        int mid =(int)(_volume*(big/4));
        int inner =(int)(_volume*(big/8));
        if(_active)
            p.setColor(Color.argb((int)(255*_volume/2),255,76,0));
        else
            p.setColor(Color.argb((int)(255*_volume/2),204,204,204));
        canvas.drawOval(new RectF(cx-container,cy-container,cx+container,cy+container),p);
        if(_active)
            p.setColor(Color.argb((int)(255*_volume),0,204,51));
        else
            p.setColor(Color.argb((int)(255*_volume/2),204,204,204));
        canvas.drawOval(new RectF(cx-mid,cy-mid,cx+mid,cy+mid),p);
        // When active, the innermost circle is fully opaque green regardless of volume.
        if(_active)
            p.setColor(Color.rgb(0,204,51));
        else
            p.setColor(Color.argb((int) (255 * _volume / 2), 204, 204, 204));
        canvas.drawOval(new RectF(cx-inner,cy-inner,cx+inner,cy+inner),p);
    }
}
