/*
 * A touch-drawing view. Finger strokes are smoothed into quadratic curves in a live path. On
 * release, each stroke is copied with its own paint into an undo stack and stamped onto an
 * offscreen bitmap. onDraw normally paints the background, that bitmap and the live path; when the
 * redraw flag is set (by canvas creation, undo or clear) it instead wipes the bitmap and replays
 * the stack from the latest clear marker on. The background index switches both the fill and the
 * black/white pen color, and getBitmap inverts its export for the dark background.
 */
package jp.renranex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * タッチで線を描くことができるView
 *
 */
public class DrawView extends View {
	// touch_start
	private final PointF previous = new PointF();

	public DrawView(Context context) {
		super(context);
		init();
	}

	public DrawView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DrawView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Offscreen bitmap holding committed strokes; mCanvas draws into it and the live path stays in
	 * mPath until touch up.
	 */
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private Path mPath;
	private Paint mPaint;

	/**
	 * Last accepted touch point, used as the control point of the next curve segment.
	 */
	private float mX, mY;
	/**
	 * Moves smaller than this many pixels on both axes are ignored.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Pen color id for setPaintColor: 1 red, 2 blue, 0 or anything else black or white depending
	 * on the background.
	 */
	private int colorId;

	/**
	 * 0 means white background with black pen; any other value means black background with white
	 * pen.
	 */
	private int backgroundColorIndex = 0;

	// 色指定
	private static final int COLOR_WHITE = Color.argb(255, 255, 255, 255);
	private static final int COLOR_BLACK = Color.argb(255, 0, 0, 0);

	private static final int COLOR_RED = Color.argb(255, 230, 10, 10);
	private static final int COLOR_BLUE = Color.argb(255, 10, 155, 245);

	private static final int COLOR_DARK_GRAY = Color.argb(255, 32, 32, 32);
	private static final int COLOR_LIGHT_GRAY = Color.argb(255, 224, 224, 224);

	// undo
	private final DrawStack<LayerItem> layers = new DrawStack<LayerItem>();
	/**
	 * When true, the next onDraw rebuilds mBitmap from the layer stack instead of drawing it as
	 * is.
	 */
	private boolean layerDrawFlg = false;// アンドゥー用レイヤー再描画フラグ
	private float startX;	// 描写開始時の座標
	private float startY;
	/**
	 * Captured only at the first layout, so later layout passes never resize the bitmap.
	 */
	private int canvasWidth = 0;
	private int canvasHeight = 0;

	private void init() {
		mPath = new Path();
		mPaint = new Paint();
		setDefaultPaint(mPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// キャンバスサイズ取得
		if (canvasWidth == 0)
		{
			canvasWidth = getWidth();
			canvasHeight = getHeight();
		}
		
		// The bitmap is created once; setting layerDrawFlg there makes the first frame replay any
		// layers already stacked.
		if (mBitmap == null) {
			initCanvas(canvasWidth, canvasHeight);
		}
	}

	/**
	 * キャンバスを初期化
	 *
	 * @param w width
	 * @param h height
	 */
    private void initCanvas(int w, int h) {
        mBitmap = Bitmap.createBitmap(w, h,
                Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        layerDrawFlg = true;
    }


    /**
     * 描写処理
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawBackground(canvas);
        // Normal frame: committed strokes from the bitmap plus the stroke currently being drawn.
        if (layerDrawFlg == false) {
            canvas.drawBitmap(mBitmap, 0, 0, mPaint);
            canvas.drawPath(mPath, mPaint);
        } else {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

            final List<LayerItem> drawItems = new ArrayList<LayerItem>();
            // Stack iterates oldest to newest, and each clear marker drops everything before it.
            // For example [A, clear, B] draws only B; after undo, [A, clear] draws nothing; after
            // another undo, [A] shows A again.
            for (final LayerItem item : layers.iterateUndo()) {
                if (item.isClearLayer()) {
                    drawItems.clear();
                } else {
                    drawItems.add(item);
                }
            }
            for (final LayerItem item : drawItems) {
                if (item.getPath() != null) {
                    // Each item is drawn both on screen and into mBitmap, so the following normal
                    // frames show the same picture.
                    canvas.drawPath(item.getPath(), item.getPaint());
                    mCanvas.drawPath(item.getPath(), item.getPaint());
                } else if (item.getBitmap() != null) {
                    float w = item.getBitmap().getWidth();
                    float h = item.getBitmap().getHeight();
                    // Bitmap layers are centered in the view.
                    canvas.drawBitmap(item.getBitmap(), (getWidth() - w) / 2, (getHeight() - h) / 2, mPaint);
                    mCanvas.drawBitmap(item.getBitmap(), (getWidth() - w) / 2, (getHeight() - h) / 2, mPaint);
                }
            }

            layerDrawFlg = false;
            // Forces another frame, which takes the normal branch because the flag was just
            // cleared.
            invalidate();
        }
    }

	private void touchStart(float x, float y) {
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;

	}

	private void touchMove(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			// The previous point becomes the control point and the midpoint the end point, which
			// smooths the curve. For example, with mX 0 and x 10, the control x is 0 and the end x
			// is 5.
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
		}
	}

	private void touchUp() {
		float dx = mX - startX;
		float dy = mY - startY;
		PathMeasure pathMeasure = new PathMeasure(mPath, false);
		float length = pathMeasure.getLength();

		// A tap with at most 1 px of travel becomes a 1 px diagonal segment, which the round cap
		// renders as a dot.
		if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && length <= 1) {
			// 単なる接触なので点を描画
			mPath.reset();
			mPath.moveTo(startX, startY);
			mPath.lineTo(startX + 1, startY + 1);

			Path undoPath = new Path();
			undoPath.moveTo(startX, startY);
			undoPath.lineTo(startX + 1, startY + 1);
			// ペイント新規生成
			Paint undoPaint = new Paint();
			// Each layer gets its own Paint so later pen or background changes don't alter strokes
			// already stacked.
			setPaint(undoPaint, colorId);

			layers.add(new LayerItem(undoPaint, undoPath));
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
		} else if (Math.abs(dx) == 0 && Math.abs(dy) == 0 && length == 0) {
			// 位置の変化なし
			return;
		} else {
			// 線を引く
			mPath.lineTo(mX, mY);
		
			// ペイント新規生成
			Paint undoPaint = new Paint();
			setPaint(undoPaint, colorId);
	
			// The path is copied because mPath is reset right after stamping.
			Path undoPath = new Path(mPath);
			layers.add(new LayerItem(undoPaint, undoPath));
			mCanvas.drawPath(mPath, mPaint);
			mPath.reset();
		}
	}

	/**
	 * タッチイベント
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();

		// ACTION_MASK strips the pointer index; other actions, such as extra pointers, go to the
		// superclass.
		switch (event.getAction() & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_DOWN:
				this.previous.set(event.getX(), event.getY());
				touchStart(x, y);
				startX = x;
				startY = y;
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				touchMove(x, y);
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				touchUp();
				invalidate();
				break;
			default:
				return super.onTouchEvent(event);
		}
		// Returning true consumes ACTION_DOWN, so the following move and up events are delivered
		// here.
		return true;
	}

	/**
	 * ペイントを設定
	 *
	 * @param paint Paint
	 * @param color 色指定
	 */
	public void setPaint(Paint paint, int color) {
		// All defaults are reapplied before the color, so the paint ends up the same whatever its
		// previous state.
		setDefaultPaint(paint);
		setPaintColor(paint, color);
	}

	/**
	 * デフォルトなペイントをセット
	 *
	 * @param paint Paint
	 */
	public void setDefaultPaint(Paint paint) {
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		float strokeWidth = 8; //線の太さ
		// 密度を考慮して太さを決定
		strokeWidth = (int) (strokeWidth * getResources().getDisplayMetrics().density + 0.5f);
		paint.setStrokeWidth(strokeWidth);
		paint.setFilterBitmap(true);
	}

	/**
	 * 背景色のインデックスをセットして再設定する
	 *
	 * @param backgroundColorIndex 0=白　1=黒
	 */
	public void setBackgroundColorIndex(int backgroundColorIndex) {
		this.backgroundColorIndex = backgroundColorIndex;
		// Only the live pen is recolored; paints stored in earlier layers keep their colors.
		setDefaultPaint(mPaint);
		setPaintColor(mPaint, this.colorId);
		invalidate();
	}

	/**
	 * ペイントの色をセットする
	 *
	 * @param paint Paint
	 * @param color 色指定
	 */
	public void setPaintColor(Paint paint, int color) {
		switch (color) {
			case COLOR_ID_BLACK:
				if(backgroundColorIndex == 0){
					paint.setColor(COLOR_BLACK);
				} else {
					paint.setColor(COLOR_WHITE);
				}
				break;
			case 1:
				paint.setColor(COLOR_RED);
				break;
			case 2:
				paint.setColor(COLOR_BLUE);
				break;
			default:
				if(backgroundColorIndex == 0){
					paint.setColor(COLOR_BLACK);
				} else {
					paint.setColor(COLOR_WHITE);
				}
		}
	}

	private static final int COLOR_ID_BLACK = 0;

	/**
	 * 前の状態に戻す（スタックを一つ削除して再描画）
	 */
	public void undo() {
        // Pops the newest layer, which may be a clear marker, so undo right after clear brings the
        // drawing back.
        layerDrawFlg = true;
        layers.undo();
		invalidate();
	}

	/**
	 * 全消去
	 */
	public void clear() {
		layerDrawFlg = true;
		// The marker pushed below has all fields null, so isClearLayer treats it as a clear, and
		// replay starts after it.
		mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		mPath.reset();
		layers.add(new LayerItem(null));

		invalidate();
	}

	/**
	 * 現在のビットマップを返す
	 *
	 * @return Bitmap
	 */
	public Bitmap getBitmap() {
		// The export contains only strokes because the background is painted per frame, not into
		// mBitmap. On the dark background it is inverted so white strokes come out dark.
		Bitmap ret = mBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (backgroundColorIndex == 1) {
			ret = doInvert(ret);
		}
		return ret;
	}

	private void drawBackground(Canvas canvas) {

		// 塗りつぶし
		Paint paint = new Paint();
		if(backgroundColorIndex == 0){
			paint.setColor(COLOR_WHITE);
		}else {
			paint.setColor(COLOR_BLACK);
		}
		// Filled every frame, underneath the bitmap.
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

		// グリッド
		if (isShowGrid) {
			Paint gridPaint = new Paint();

			float strokeWidth = 2; //線の太さ
			// 密度を考慮して太さを決定
			strokeWidth = (int) (strokeWidth * getResources().getDisplayMetrics().density + 0.5f);
			gridPaint.setStrokeWidth(strokeWidth);

			if (backgroundColorIndex == 0) {
				gridPaint.setColor(COLOR_DARK_GRAY);
			} else {
				gridPaint.setColor(COLOR_LIGHT_GRAY);
			}
			gridPaint.setAlpha(30);	// 透明度 (after setColor, which replaces the alpha)
			// Three horizontal lines at the quarter heights; for a height of 800 they fall at 200,
			// 400 and 600.
			int height = canvas.getHeight() / 4;
			for (int i = 0; i < 3; i++) {
				int n = i + 1;
				canvas.drawLine(0, height * n, canvas.getWidth(), height * n, gridPaint);
			}
		}
	}

	/**
	 * スタックに重ねるレイヤーの型
	 */
	public static class LayerItem {
		Paint paint;
		Path path;
        Bitmap bitmap;

		public LayerItem(Paint paint, Path path) {
			this.paint = paint;
			this.path = path;
            bitmap = null;
        }


        public LayerItem(Bitmap bitmap) {
            this.bitmap = bitmap;
            paint = null;
            path = null;
        }

        public Paint getPaint() {
            return paint;
        }

        public Path getPath() {
            return path;
        }

        public Bitmap getBitmap() {
            return bitmap;
		}

        /**
         * Only the single-bitmap constructor called with null produces this all-null state, which
         * is how clear() builds its marker.
         */
        public boolean isClearLayer() {
            return (paint == null && path == null && bitmap == null);
        }
	}

	/**
	 * グリッドを表示する
	 *
	 * @param b true=表示
	 */
	public void showGrid(Boolean b) {
		isShowGrid = b;
		invalidate();
	}

	// グリッド
	private boolean isShowGrid = false;

	/**
	 * Bitmapを色反転する
	 *
	 * @param src ソース
	 * @return 出力ビットマップ
	 */
	public static Bitmap doInvert(Bitmap src) {
		int width = src.getWidth();
		int height = src.getHeight();
		// 出力ビットマップ
		final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// 描画先指定
		Canvas canvas = new Canvas(output);
		// 描画設定
		Paint paint = new Paint();
		// カラーフィルタ設定(マトリクス)
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(
				new ColorMatrix(
						new float[]{
								-1.0f, 0.0f, 0.0f, 1.0f, 1.0f,
								0.0f, -1.0f, 0.0f, 1.0f, 1.0f,
								0.0f, 0.0f, -1.0f, 1.0f, 1.0f,
								0.0f, 0.0f, 0.0f, 1.0f, 0.0f
						}
				)
		);
		// Each color channel becomes alpha minus channel plus 1 while alpha is kept, so opaque
		// white becomes near black and transparent pixels stay transparent.
		paint.setColorFilter(filter);

		// 描画開始
		canvas.saveLayer(0, 0, width, height, paint, Canvas.ALL_SAVE_FLAG);
		// 描画
		canvas.drawBitmap(src, 0, 0, null);
		// 描画終了
		canvas.restore();
		return output;
	}

	/**
	 * 特化型のスタック
	 */
	public static class DrawStack<T> implements Serializable {
		private static final long serialVersionUID = 2028492833813481274L;
		private final Stack<T> undoStack = new Stack<T>();

		public void undo() {
			// Undo on an empty stack does nothing.
			if (!undoStack.empty()) {
				undoStack.pop();
			}
		}

		public void add(T item) {
			undoStack.push(item);
		}

		public final Iterable<T> iterateUndo() {
			// Returns the live stack, which iterates from bottom (oldest) to top (newest).
			return undoStack;
		}

		public T getFirstLayer(){
			// Returns the top, newest item; Stack.peek throws EmptyStackException when the stack
			// is empty.
			return undoStack.peek();
		}

		public void clear() {
			undoStack.clear();
		}

		public boolean isEmpty() {
			return undoStack.isEmpty();
		}
	}
}
