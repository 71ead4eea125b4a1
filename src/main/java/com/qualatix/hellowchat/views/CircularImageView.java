/*
 * Only BitmapDrawable content is drawn as a circle; any other drawable, or a view with a zero
 * side, falls back to normal ImageView drawing. The circle's diameter is the view's shorter side,
 * and it is centred along the longer one. getRoundedBitmap stretches the picture to a square and
 * paints it through a BitmapShader as a filled circle, so the corners stay transparent.
 */
package com.qualatix.hellowchat.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its picture cropped to a circle.
 */
public class CircularImageView extends ImageView {

	public CircularImageView(Context context) {
		super(context);
	}

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		int size = Math.min(getWidth(), getHeight());
		if (!(drawable instanceof BitmapDrawable) || size == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null) {
			return;
		}
		// Example: a 120x80 view gives size 80, a left offset of 20 and a top offset of 0.
		canvas.drawBitmap(getRoundedBitmap(bitmap, size), (getWidth() - size) / 2f,
				(getHeight() - size) / 2f, null);
	}

	/** Scales bitmap to a square of the given size and cuts it to a circle. */
	public static Bitmap getRoundedBitmap(Bitmap bitmap, int size) {
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size, size, true);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
		return output;
	}
}
