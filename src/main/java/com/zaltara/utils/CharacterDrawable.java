/*
 * Drawable that paints a single white character centered on a filled circle of the given color.
 * The constructor sets up one paint for the circle and one for the text, and draw scales the text
 * to the current bounds each time it runs. Alpha and color filters affect only the character.
 */
package com.zaltara.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;

public class CharacterDrawable extends ColorDrawable
{

    private final char character;
    private final Paint textPaint;
    private final Paint borderPaint;

    public CharacterDrawable(final char character, final int color)
    {
        // The color is handed to ColorDrawable, but draw below does not call the base class, so
        // only the circle and the character are painted.
        super(color);

        this.character = character;
        textPaint = new Paint();
        borderPaint = new Paint();

        // text paint settings
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setFakeBoldText(false);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // border paint settings
        borderPaint.setColor(color);
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public void draw(final Canvas canvas)
    {
        // The radius is half the bounds width, so the circle fits square bounds exactly and is
        // sized by width alone otherwise.
        canvas.drawCircle(getBounds().centerX(), getBounds().centerY(), getBounds().width()/2, borderPaint);
        // draw text
        int width = getBounds().width();
        int height = getBounds().height();
        // Text size is half the bounds height; 96 px high bounds give 48 px text.
        textPaint.setTextSize(height/2);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyph's middle sits on the vertical center of the bounds.
        canvas.drawText(String.valueOf(this.character), getBounds().left + width/2, getBounds().top + (height/2) - ((textPaint.descent() + textPaint.ascent()) / 2) , textPaint);
    }

    @Override
    public void setAlpha(final int alpha)
    {
        // Only the text paint changes; the circle keeps full opacity.
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf)
    {
        textPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        // Reported as translucent because the corners outside the circle are left unpainted.
        return PixelFormat.TRANSLUCENT;
    }

}
