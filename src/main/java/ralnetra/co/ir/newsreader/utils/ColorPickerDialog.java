package ralnetra.co.ir.newsreader.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A dialog with a palette of colours; the one the user taps goes to the listener with the key.
 * The last button picks the default colour.
 */
public class ColorPickerDialog extends Dialog {
    public interface OnColorChangedListener {
        void colorChanged(String key, int color);
    }

    private static final int[] PALETTE = { Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, Color.GREEN,
            Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA, 0xFFFF8800 };

    public ColorPickerDialog(Context context, final OnColorChangedListener listener, final String key,
            int initialColor, final int defaultColor) {
        super(context);
        setTitle(key);
        LinearLayout palette = new LinearLayout(context);
        palette.setOrientation(LinearLayout.VERTICAL);
        View.OnClickListener pick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.colorChanged(key, (Integer) v.getTag());
                dismiss();
            }
        };
        for (int color : PALETTE) {
            Button swatch = new Button(context);
            swatch.setBackgroundColor(color);
            swatch.setText(color == initialColor ? "*" : "");
            swatch.setTag(color);
            swatch.setOnClickListener(pick);
            palette.addView(swatch);
        }
        Button reset = new Button(context);
        reset.setText("پیش‌فرض");
        reset.setTag(0xFF000000 | defaultColor); // opaque, so the stored colour can be shown
        reset.setOnClickListener(pick);
        palette.addView(reset);
        setContentView(palette);
    }
}
