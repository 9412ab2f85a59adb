/*
 * Draws wrapped black-on-white text onto a TextureView surface and lets the user drag it up and
 * down. The font size is fixed once from the display's real height. setText draws from the top and
 * records the laid-out height; touch moves redraw with the finger's offset, and on release that
 * offset is added to viewY and clamped so the text neither leaves a gap above nor scrolls past its
 * bottom. Drawing needs a ready surface, so the SurfaceTexture callbacks repaint the stored text
 * when the surface appears or changes size.
 */
package org.soldanex.memory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;

public class TextTextureView extends TextureView implements TextureView.SurfaceTextureListener, View.OnTouchListener{
    private String curDrawText="";
    private static final String TAG = "EPC(>_<)";
    /**
     * fontSize is in pixels, set to 1/64 of the real display height (2400 px gives 37). textHeight
     * is the last laid-out height, and viewY is the committed top offset, kept at or below 0.
     */
    private int fontSize=0;
    private int textHeight=0;
    private float viewY=0;
    /**
     * The y position of the touch that started the current drag.
     */
    private float viewBegin=0;

    public TextTextureView(Context context) {
        super(context);
        // The context must be an Activity; any other context fails this cast.
        initSurface((Activity)context);
    }


    public TextTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSurface((Activity)context);
    }

    public TextTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSurface((Activity)context);
    }

    void initSurface(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        Display display = activity.getWindowManager()
                .getDefaultDisplay();
        // getRealMetrics includes the system bars, so the size follows the full panel height.
        display.getRealMetrics(dm);
        int height = dm.heightPixels;
        fontSize = height / 64;
        setOnTouchListener(this);
        setSurfaceTextureListener(this);
    }

    public String getText(){
        return curDrawText;
    }

    public void setText(String str) {
        curDrawText = str;
        // The text is still stored, so a later surface callback can paint it once fontSize is set.
        if(fontSize==0)
            return;
        Canvas canvas = null;
        try {
            // lockCanvas returns null until the surface exists; the text is then drawn by
            // onSurfaceTextureAvailable.
            canvas = lockCanvas();
            if (null != canvas) {
                canvas.drawColor(Color.WHITE);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(fontSize);
                textPaint.setColor(Color.BLACK);
                // Wraps to the view's current width with normal line spacing and font padding
                // included; the resulting height bounds scrolling.
                StaticLayout staticLayout = new StaticLayout(str, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                textHeight = staticLayout.getHeight();
                // New text always starts scrolled to the top.
                viewY = 0;
                canvas.translate(0, 0);
                staticLayout.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                unlockCanvasAndPost(canvas);
        }
    }

    private void updateDraw(float offset)
    {
        Canvas canvas = null;
        try {
            canvas = lockCanvas();
            if (null != canvas) {
                canvas.drawColor(Color.WHITE);
                TextPaint textPaint = new TextPaint();
                textPaint.setTextSize(fontSize);
                textPaint.setColor(Color.BLACK);
                StaticLayout staticLayout = new StaticLayout(curDrawText, textPaint, getWidth(), Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                // During a drag the offset is applied on top of viewY but not stored; ACTION_UP
                // commits it.
                canvas.translate(0, viewY+offset);
                staticLayout.draw(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (canvas != null)
                unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                viewBegin=event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                updateDraw(event.getY()-viewBegin);

                break;
            case MotionEvent.ACTION_UP:

                // Example: view 1000, text 3000, drag to viewY -2500; -2500 + 3000 = 500 < 1000,
                // so viewY becomes -2000. Text shorter than the view is first pushed positive,
                // then reset to 0.
                viewY=viewY+(event.getY()-viewBegin);
                if(viewY+textHeight < getHeight())
                    viewY=getHeight()-textHeight;
                if(viewY>0)
                    viewY=0;
                updateDraw(0);
                viewBegin=0;
                break;
        }
        // Consuming every event keeps the MOVE and UP events coming to this listener.
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if(curDrawText.length()>0)
            setText(curDrawText);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if(curDrawText.length()>0)
            setText(curDrawText);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
