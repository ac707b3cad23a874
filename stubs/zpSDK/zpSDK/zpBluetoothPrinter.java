// Stand-in for the zp printer driver (zpSDK) and the printer behind it. It is not the real driver:
// it only keeps what it was asked to draw, so tests and the app's start can see it.
package zpSDK.zpSDK;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class zpBluetoothPrinter {
    /** One drawBitmap call: the bitmap and its arguments. */
    public static final class Drawing {
        public final Bitmap bitmap;
        public final int x, y, width, height, rotate, labelType;

        Drawing(Bitmap bitmap, int x, int y, int width, int height, int rotate, int labelType) {
            this.bitmap = bitmap;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.rotate = rotate;
            this.labelType = labelType;
        }
    }

    /** Everything drawn, in order. */
    public final List<Drawing> drawn = new CopyOnWriteArrayList<>();

    public zpBluetoothPrinter(Context context) {
    }

    public void drawBitmap(Bitmap bitmap, int x, int y, int width, int height, int rotate, int labelType) {
        drawn.add(new Drawing(bitmap, x, y, width, height, rotate, labelType));
    }
}
