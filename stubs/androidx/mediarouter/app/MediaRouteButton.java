// Stand-in for androidx.mediarouter's MediaRouteButton (served nowhere): a Cast route button with no routes, a grey square with the word "Cast".
package androidx.mediarouter.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MediaRouteButton extends View {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MediaRouteButton(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(48 * density));
        setMinimumHeight(Math.round(48 * density));
        // Grey: disabled, as no route is available.
        setBackgroundColor(Color.GRAY);
        setEnabled(false);
        setContentDescription("Cast");
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawText("Cast", getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
    }
}
