/*
 * Maps temperatures to opaque colours by blending linearly between a neutral anchor and either a
 * hot or a cold anchor, for use with the charting library.
 */
package mobi.vallefen.helpers;

import android.graphics.Color;

import com.github.mikephil.charting.model.GradientColor;

import java.util.ArrayList;

/**
 * Klasa kolorów
 **/

public class Colors {

    public static ArrayList<GradientColor> getTempGradientColors(double minTemp, double maxTemp){
        final ArrayList<GradientColor> gradientColors = new ArrayList<>();
        int startIndex = (int)(Math.round(minTemp) % 5 == 0 ? Math.round(minTemp) : (Math.round((minTemp + 2.5)/5) * 5));
        int endIndex = (int)(Math.round(maxTemp) % 5 == 0 ? Math.round(maxTemp) : (Math.round((maxTemp - 2.5)/5) * 5));
        for(int i = endIndex; i <= startIndex; i+=5){
        }
        return gradientColors;
    }

    /**
     * Example: 15 gives factor 0.5 and colour (226, 137, 51), and -10 gives (132, 201, 151). Zero
     * takes the cold branch with factor 0, which yields the neutral colour.
     */
    public static int getTempColor(int temp){
        int[] cold = {52, 180, 214};
        int[] hot = {239, 52, 15};
        int[] neutral   = {212, 222, 87};
        if(temp > 0){
            // The 0..1 factor blends from the neutral colour towards hot, reaching it at 30,
            // or towards cold, reaching it at -20 on the cold side.
            return getColorFromRange(hot, neutral, Math.min(1.0, temp/30.0));
        }else{
            return getColorFromRange(cold, neutral, Math.min(1.0, Math.abs(temp/20.0)));
        }
    }

    /**
     * Returns a at f = 1 and b at f = 0, fully opaque, with each channel rounded. Both arrays need
     * at least three entries, and channels stay within 0 to 255 only while f is between 0 and 1.
     */
    public static int getColorFromRange(int[] a, int[] b, double f){
        int r = a[0], g = a[1], b1 = a[2];
        int R2 = b[0], G2 = b[1], B2 = b[2];
        return Color.argb(255, (int)Math.round((r-R2)*f + R2), (int)Math.round((g-G2)*f + G2), (int)Math.round((b1-B2)*f + B2));
    }

}
