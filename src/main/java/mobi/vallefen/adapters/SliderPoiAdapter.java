/*
 * Shows a list of bitmaps in a ViewPager, one image view per page. instantiateItem inflates the
 * slider layout, puts the bitmap for that position into its image view, adds the page to the pager
 * and returns the view itself as the page key. isViewFromObject matches pages by identity, and
 * destroyItem removes the same view again. The page count follows the list size each time it is
 * asked.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import mobi.vallefen.R;

public class SliderPoiAdapter extends PagerAdapter {

    private final Context context;
    private final List<Bitmap> images;

    public SliderPoiAdapter(Context context, List<Bitmap> images) {
        this.context = context;
        this.images = images;
    }


    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public float getPageWidth(int position) {
        // The default PagerAdapter width is 1.0, so each page fills the whole pager.
        return super.getPageWidth(position);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.slider_poi, null);

        ImageView imageView = view.findViewById(R.id.sliderPoiImageView);
        imageView.setImageBitmap(images.get(position));
        ViewPager viewPager = (ViewPager) container;
        viewPager.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        viewPager.removeView(view);
    }
}
