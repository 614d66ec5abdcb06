/*
 * Shows a QR code for the string passed in the launching intent's "URL" extra. onCreate hands that
 * string to createQRCodeBitmap, which uses ZXing to encode it and paints the module matrix into a
 * bitmap for the image view. A close button finishes the activity.
 */
package jp.renranex.udtalk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class ShowQRCodeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_qr_code);

		Intent intent = getIntent();
		// A missing extra gives null here; the encoder then fails, and the catch in
		// createQRCodeBitmap turns that into a null bitmap.
		String url = intent.getStringExtra("URL");
		ImageView imageView = findViewById(R.id.qrcodeImageView);
		imageView.setImageBitmap(createQRCodeBitmap(url));
	}

	/**
	 * Takes a View so the layout can bind it as a click handler.
	 */
	public void onClickCloseButton(View v) {
		finish();
	}

	/**
	 * Encodes text as a 350x350 QR code with error correction level M. Any exception is swallowed
	 * and null is returned, which leaves the image view empty.
	 */
	Bitmap createQRCodeBitmap(String text) {
		Bitmap qrCodeBitmap = null;
		int width = 350;
		int height = 350;
		try {
			BarcodeFormat format = BarcodeFormat.QR_CODE;

			// 誤り訂正
			Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
			hintMap.put(EncodeHintType.ERROR_CORRECTION,ErrorCorrectionLevel.M);

			// BitMatrix生成
			QRCodeWriter qr = new QRCodeWriter();
			BitMatrix matrix = qr.encode(text, format, width, height, hintMap);
			// the encoder may return a matrix larger than requested
			width = matrix.getWidth();
			height = matrix.getHeight();
			// Pixels are stored row by row, so module (x, y) sits at y*width + x; in a 350-wide
			// matrix, (3, 2) lands at index 703.
			int[] pixels = new int[matrix.getWidth()*matrix.getHeight()];
			for (int y=0; y<matrix.getHeight(); y++) {
				int offset = y*matrix.getWidth();
				for (int x = 0; x < matrix.getWidth(); x++) {
					pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}

			qrCodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The stride equals the width because each row of the array is exactly one bitmap row,
			// with no padding.
			qrCodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		} catch (Exception e) {
		}
		return qrCodeBitmap;
	}
}
