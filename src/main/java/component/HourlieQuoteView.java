/*
 * Draws one block of text wrapped to the middle 80% of the view's width and centred vertically, in
 * a font loaded from app assets. onMeasure derives the inset, wrap width, centre line and text
 * size from the measured bounds. onDraw applies size and font to the text paint, rebuilds the
 * StaticLayout and draws it at that position.
 */
package component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.evbenor.ui.R;

public class HourlieQuoteView extends View
{
    
	private StaticLayout _layout;
	private TextPaint _textPaint;
	private Paint _paint;
    private String _text;
    private int _textColor;
    private int _textHeight;
    private float _textX;
    private int _layoutHeight;
    private int _layoutLength;
    private Typeface _font;
	
	public HourlieQuoteView(Context context, AttributeSet attr)
    {
		super(context, attr);
		// A colour resource id, not a colour value; _init turns it into a colour through
		// getResources().
		_textColor = R.color.black;
		_textHeight = 40;
		_text = "Quote *";
		_init();
	}

	private void _init()
    {
		
		// In the layout editor the asset font is not loaded, so _font stays null and
		// setTypeface(null) falls back to the default typeface.
		if(!isInEditMode())
		{
		    _font = Typeface.createFromAsset(getResources().getAssets(), "Androgyne_TB.otf");
		}
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setColor(getResources().getColor(_textColor));
		_paint.setTextSize(_textHeight);
		_paint.setTypeface(_font);
	    _textPaint = new TextPaint();
		
	}

    @SuppressLint("DrawAllocation")
    @Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    // Sets text position
		_textX = (float) getMeasuredWidth()/ 10;
		
		// Sets layout variables
		_layoutHeight = (int) (getMeasuredHeight()/ 2);
		// The wrap width leaves _textX free on each side: a width of 500 gives _textX 50 and a
		// wrap width of 400.
		_layoutLength = (int) (getMeasuredWidth() - (_textX * 2));
		
		// Define textHeight
		_textHeight = (getMeasuredHeight() / 10);
		
        // initializing the static layout that will draw the text
		_layout = new StaticLayout(_text, _textPaint, _layoutLength, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);
	}
	
	
    /**
     * requestLayout makes onMeasure recompute the sizes for the new text, and invalidate schedules
     * the redraw that rebuilds the layout from _text.
     */
    public void setText(String text)
    {
        _text = text;
        invalidate();
        requestLayout();
    }
	
	
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Applies the text size and font
        _textPaint.setTextSize(_textHeight);
        _textPaint.setTypeface(_font);
        
        // Rebuilds the layout if it is missing or already holds text
        if(_layout == null || _layout.getLineCount() > 0)
            _layout = new StaticLayout(_text, _textPaint, _layoutLength, Layout.Alignment.ALIGN_NORMAL, 1.3f, 0.0f, false);
       
        // Offset after vertical centralization
        int offset = _layoutHeight - (_layout.getHeight() / 2);
        
        // The offset is the centre line minus half the layout's height: a view 300 tall holding an
        // 80-pixel layout gives 150 - 40 = 110. Saving and restoring the canvas keeps this shift
        // from moving anything drawn after it.
        canvas.save();
        canvas.translate((int) _textX, offset);
        _layout.draw(canvas);
        canvas.restore();
    }

}
