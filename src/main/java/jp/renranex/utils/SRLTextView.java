/*
 * Custom View that draws a list of text segments, each a JSON object with a "text" and an optional
 * integer "color". When the language is "ja" or "zh" and a token array is set, onDraw splits each
 * segment into words with splitByToken, places them one char at a time with its own wrapping, and
 * draws each token's reading at half size above it. Otherwise the concatenated text is drawn in
 * one color through a StaticLayout. onMeasure repeats a simplified form of the same layout to
 * choose a height, and each setter refreshes the paint and requests a redraw and relayout.
 */
package jp.renranex.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class SRLTextView extends View {

	private int mColor = Color.BLACK;				// Text color
	private TextPaint mTextPaint;					// For measurement and drawing
	private float mTextSize = 0;					// Text size in dp
	private Typeface mTypeface = null;				// Typeface
	/**
	 * "ja" or "zh" together with a non-null mTokenArray selects the reading layout; any other
	 * value uses StaticLayout drawing.
	 */
	private String mLanguage = "";
	/**
	 * Segments drawn in order, each an object with optional "text" and "color" keys.
	 */
	private SRLJSONArray mTextArray;
	/**
	 * Tokens carrying "writtenForm" and "spokenForm"; null turns the reading layout off.
	 */
	private SRLJSONArray mTokenArray;

	public SRLTextView(Context context) {
		super(context);
		init();
	}

	public SRLTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SRLTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Initialize the default values for this View. 
	 */
	private void init() {
		mTextArray = new SRLJSONArray();
		mLanguage = "";
		// Replaces the field's initial 0 before the paint is first sized.
		mTextSize = 50;

		// Set up a default TextPaint object
		mTextPaint = new TextPaint();
		mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setTextAlign(Paint.Align.LEFT);
		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Update TextPaint and text measurements from attributes
	 */
	private void invalidateTextPaintAndMeasurements() {
		float density = getDensity();

		// Converts dp to pixels, e.g. 50 dp at density 2.0 gives 100 px. Color is not set here;
		// onDraw applies it on every pass.
		mTextPaint.setTextSize(mTextSize*density);
		mTextPaint.setTypeface(mTypeface);

		invalidate();
		requestLayout();
	}

	/**
	 * Pixels per dp for the current display.
	 */
	float getDensity(){
		return getResources().getDisplayMetrics().density;
	}

	/**
	 * Draw the View
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		TextPaint textPaint = mTextPaint;
		float density = getDensity();

		int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
		int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();

		if ((mLanguage.equals("ja") || mLanguage.equals("zh")) && mTokenArray!=null) {
			Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
			float lineHeight = fontMetrics.descent-fontMetrics.ascent;
		    // Inside this branch mTokenArray is non-null, so spacing is always 1.7 line heights,
		    // e.g. 60 px gives 60 + 12 + 30 = 102 px, leaving room above each line for the
		    // half-size reading.
		    float lineSpacing = lineHeight+(lineHeight*0.2f+(mTokenArray==null?0:lineHeight/2f));
			float DEFAULT_LEFT = paddingLeft;
		    float x = DEFAULT_LEFT;
		    // y marks the bottom of the current line; chars are drawn at y minus descent so their
		    // descenders end at y.
		    float y = lineSpacing+paddingTop;
			float areaWidth = canvas.getWidth();

			for (int tIdx=0 ; tIdx<mTextArray.length() ; tIdx++) {
				SRLJSONObject t = mTextArray.getJSONObject(tIdx);
				// A segment without text draws nothing.
				String text = t.has("text") ? t.getString("text") : "";
				int color = t.has("color")?t.getInt("color"):mColor;
				textPaint.setColor(color);

				// The full token array is searched again for each segment, so a token can match in
				// every segment that contains it.
				ArrayList<HashMap<String,String>> words = splitByToken(mTokenArray, text);
		        
				for (int i=0 ; i<words.size() ; i++) {
					HashMap<String,String> word = words.get(i);
					String w = word.get("w");
					String s = word.get("s");

			        float rubiOffsetX = 0;
			        float textOffsetX = 0;
       
					if (s!=null && !s.equals("")) {
				        float wordWidth = textPaint.measureText(w);
				        float readingWidth = textPaint.measureText(s);
				        // Halved because the reading is drawn at half the text size.
				        readingWidth /= 2;
				        // Centers the narrower of word and reading over the other: a 100 px word
				        // with a 300 px reading (150 px halved) gets textOffsetX 25, and x later
				        // gains 50 more so the next word starts after the reading.
				        if (wordWidth>readingWidth) {
				        	rubiOffsetX = (wordWidth-readingWidth)/2;
				        }
				        else if (readingWidth>wordWidth) {
				        	textOffsetX = (readingWidth-wordWidth)/2;
				        }
					}
					// Each char is placed on its own so a long word can wrap partway through.
					String[] chars = w.split("");
		            // Stay -1 until the first char is placed, then hold where the word starts
		            // after any wrap, which is where its reading begins.
		            float sx = -1;
		            float sy = -1;
		            for(int j=0 ; j<chars.length ; j++) {
		                float char_w = textPaint.measureText(chars[j]);
		                // A newline forces the same break as running out of width; the newline
		                // itself is still passed to drawText.
		                if (x+textOffsetX+char_w+paddingRight > areaWidth || chars[j].equals("\n")) {
		                    y += lineSpacing;
		                    x = DEFAULT_LEFT;
		                }
		                if (sx==-1) {
		                    sy = y-fontMetrics.descent;
		                    sx = x;
		                }
		                canvas.drawText(chars[j], x+textOffsetX, y-fontMetrics.descent, textPaint);
		                x += char_w;
		            }
		            // Adds the offset on both sides, so a word narrower than its reading takes up
		            // the reading's width.
		            x += textOffsetX*2;
			        
		            if (s!=null && !s.equals("")) {
		            	if (sx!=-1) {
		                	// The shared paint is shrunk for the reading and restored just after,
		                	// so the next word is measured at full size.
		                	textPaint.setTextSize((mTextSize/2)*density);

		                	// Draws the reading at half size above the word
			                class RubiDrawing {
			                	/**
			                	 * Draws from its constructor, using the paint, padding, spacing
			                	 * and left margin captured from onDraw. The reading's baseline
			                	 * sits one full line height above the word's baseline, and it
			                	 * wraps to later lines the same way the word does.
			                	 */
			                	public RubiDrawing(float sx, float sy, float rubiOffsetX, String s, Canvas canvas){
				        			float w;
				        			float x = sx;
				        			float y = sy;
			                        float areaWidth = canvas.getWidth();
						            String[] chars = s.split("");
					                for(int j=0 ; j<chars.length ; j++) {
					                    w = textPaint.measureText(chars[j]);
					                    // The wrap check leaves out rubiOffsetX, which is added
					                    // only when drawing.
					                    if (x+w+paddingRight > areaWidth) {
					                        y += lineSpacing;
					                        x = DEFAULT_LEFT;
					                    }
					                    canvas.drawText(chars[j], x+rubiOffsetX, y-lineHeight, textPaint);
					                    x += w;
					                }
						        }
						    }
			                new RubiDrawing(sx, sy, rubiOffsetX, s, canvas);
			                textPaint.setTextSize(mTextSize*density);
						}
					}
				}
			}
		}
		else {
			// Any failure while building or drawing the layout leaves the text undrawn.
			try {
				// This path ignores per-segment colors.
				textPaint.setColor(mColor);
				String text = getText();
				// Wraps to the width inside the horizontal padding with 1.2x line spacing; the
				// translate below applies the left and top padding.
				StaticLayout sl = new StaticLayout(text, textPaint, canvas.getWidth()-(paddingLeft+paddingRight), Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
				canvas.save();
				canvas.translate(paddingLeft, paddingTop);
				sl.draw(canvas);
				canvas.restore();
			}
			catch(Exception e) {
			}
		}
	}

    /**
     * Turns text into an ordered list of maps: plain chars carry only "w", and token matches carry
     * "w" and the reading "s". Tokens are matched in array order against the text left after the
     * previous match, and tokens that are not found are skipped without consuming text. Example:
     * "ab-cd" with tokens (ab,x) and (cd,y) gives an empty char, [ab/x], "-", then [cd/y].
     */
    private static ArrayList<HashMap<String,String>> splitByToken(SRLJSONArray tokenArray, String text) {
		ArrayList<HashMap<String,String>> words = new ArrayList<HashMap<String,String>>();
		if (tokenArray==null) {
	        String[] chars = text.split("");
	        for(int i=1 ; i<chars.length ; i++) { // 1 - skip first 
				HashMap<String,String> word = new HashMap<String,String>();
		        word.put("w", chars[i]);
	        	words.add(word);
	        }
		}
		else {
			for (int i=0 ; i<tokenArray.length() ; i++) {
				SRLJSONObject token = tokenArray.getJSONObject(i);
				String w = token.getString("writtenForm");
				String s = token.getString("spokenForm");
				// A missing key makes getString return null, so equals throws and the token is
				// skipped like an empty one.
				try {
					if (w.equals("")) {
						continue;
					}
					else if (s.equals("")){
						continue;
					}
				}
				catch(Exception e) {
					continue;
				}
				int idx = text.indexOf(w);
				if (idx>=0) {
					String textBefore = text.substring(0, idx);
			        String[] chars = textBefore.split("");
			        for(int j=0 ; j<chars.length ; j++) {
						HashMap<String,String> word = new HashMap<String,String>();
				        word.put("w", chars[j]);
                        words.add(word);
			        }
					HashMap<String,String> word = new HashMap<String,String>();
		        	word.put("w", w);
			        word.put("s", s);
                    words.add(word);
					text = text.substring(idx+w.length(), text.length());
				}
			}
			// Whatever follows the last match is added one char per entry.
			if (!text.equals("")) {
				String[] chars = text.split("");
				for (String c : chars) {
					HashMap<String,String> word = new HashMap<String,String>();
					word.put("w", c);
					words.add(word);
				}
			}
		}
		return words;
	}

	/**
	 * Joins the segments' text without separators; used for the content description, for
	 * measuring, and for the StaticLayout path.
	 */
	public String getText() {
		StringBuilder sb = new StringBuilder();
		for (int i=0 ; i<mTextArray.length() ; i++) {
			SRLJSONObject t = mTextArray.getJSONObject(i);
			// A segment without "text" appends nothing.
			sb.append(t.has("text") ? t.get("text") : "");
		}
		return sb.toString();
	}

	public void setTextArray(SRLJSONArray textArray, String language, SRLJSONArray tokenArray) {
		mTextArray = textArray;
		mLanguage = language;
		mTokenArray = tokenArray;
		if (mLanguage==null) {
			mLanguage = "";
		}
		// Tokens given without a language default to the "ja" reading layout.
		if (mTokenArray!=null && mTokenArray.length()!=0 && mLanguage.equals("")) {
			mLanguage = "ja";
		}
		// Accessibility reads the plain joined text, without readings.
		setContentDescription(getText());

		// Update TextPaint and text measurements from attributes
		invalidateTextPaintAndMeasurements();
	}

	public void setText(String text, String language, SRLJSONArray tokenArray) {
		// One segment with no "color", so it is drawn in mColor.
		SRLJSONArray textArray = new SRLJSONArray();
		SRLJSONObject t = new SRLJSONObject();
		t.put("text", text);
		textArray.put(t);

		setTextArray(textArray, language, tokenArray);
	}

	/**
	 * Get color of the text that is displayed in this View.
	 * @return color of the text that is displayed in this View
	 */
	public int getTextColor() {
		return mColor;
	}

	/**
	 * It sets color of the text that is displayed in this View.
	 * @param color
	 */
	public void setTextColor(int color) {
		mColor = color;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Get text size (dp)
	 * @return text size (dp)
	 */
	public float getTextSize() {
		return mTextSize;
	}

	/**
	 * Set text size (dp)
	 * @param size
	 */
	public void setTextSize(float size) {
		mTextSize = size;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Get typeface
	 * @return typeface
	 */
	public Typeface getTypeface() {
		return mTypeface;
	}

	/**
	 * Set typeface.  (null: Default typeface)
	 * @param typeface
	 */
	public void setTypeface(Typeface typeface) {
		mTypeface = typeface;
		invalidateTextPaintAndMeasurements();
	}

	/**
	 * Override of the onMeasure function
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		Paint.FontMetrics fontMetrics;
		StaticLayout sl;
		TextPaint textPaint = mTextPaint;
		float density = getDensity();

		// Any mode but EXACTLY gets a fixed 300 dp width, including AT_MOST.
		if (widthMode != MeasureSpec.EXACTLY) {
			width = (int)(300*density);
		}

	    int paddingLeft = getPaddingLeft();
		int paddingTop = getPaddingTop();
	    int paddingRight = getPaddingRight();
		int paddingBottom = getPaddingBottom();
		float height = paddingTop+paddingBottom;
	    // Trimmed, so text made only of whitespace measures as the padding alone.
	    String text = getText().trim();
	    if (!text.equals("")) {
			if ((mLanguage.equals("ja") || mLanguage.equals("zh")) && mTokenArray!=null) {
				fontMetrics = textPaint.getFontMetrics();
				float lineHeight = fontMetrics.descent-fontMetrics.ascent;
			    float lineSpacing = lineHeight+(lineHeight*0.2f+(mTokenArray==null?0:lineHeight/2f));
				float DEFAULT_LEFT = paddingLeft;
			    float x = DEFAULT_LEFT;
			    float y = lineSpacing+paddingTop;
				float areaWidth = width;

				// Approximates the draw loop over the whole text rather than word by word: a line
				// breaks when twice the char's width would not fit, or at a newline, and readings
				// and offsets are not measured.
				String[] chars = text.split("");
				for (int i=0 ; i<chars.length ; i++) {
					float w = textPaint.measureText(chars[i]);
					// The char that forces a break is not added to x on the new line.
					if (x+w*2+paddingRight > areaWidth || chars[i].equals("\n")) {
						x = DEFAULT_LEFT;
						y += lineSpacing;
					}
					else {
						x += w;
					}
					
				}
		        // Reaches the last line's bottom, e.g. three lines at 102 px with no top padding
		        // gives y = 306, plus descent and bottom padding.
		        height = y+(fontMetrics.descent+paddingBottom);
			}
			else {
				try {
					fontMetrics = textPaint.getFontMetrics();
					sl = new StaticLayout(
						text, 
						textPaint, 
						width-(paddingLeft+paddingRight),
						Layout.Alignment.ALIGN_NORMAL, 
						1.2f, 
						0, 
						false);
					// If the layout throws, the height stays at the padding sum.
					height = sl.getHeight()+fontMetrics.descent+paddingTop+paddingBottom;
				}
				catch(Exception e) {
				}		}
		}
		// Fractional height is truncated.
		setMeasuredDimension(width, (int)height);
	}
}
