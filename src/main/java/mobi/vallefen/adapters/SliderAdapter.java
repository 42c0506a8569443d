/*
 * Supplies ViewPager pages, each a slider layout showing the header and description at the same
 * index of two lists. The page count comes from headers, so descriptions needs at least as many
 * entries. instantiateItem adds the inflated view to the pager and returns it as the page key,
 * which isViewFromObject matches by identity and destroyItem removes.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.List;

import mobi.vallefen.R;

public class SliderAdapter extends PagerAdapter {

    private Context context;
    private List<String> headers, descriptions;

    public SliderAdapter(Context context, List<String> headers, List<String> descriptions) {
        this.context = context;
        this.headers = headers;
        this.descriptions = descriptions;
    }

    @Override
    public int getCount() {
        return headers.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; addView on the pager then gives it its layout params.
        View view = layoutInflater.inflate(R.layout.slider, null);
        TextView headerTextView = view.findViewById(R.id.headerTextView);
        TextView descriptionTextView = view.findViewById(R.id.descriptionTextView);
        headerTextView.setText(headers.get(position));
        descriptionTextView.setText(descriptions.get(position));
        ViewPager vp = (ViewPager) container;
        vp.addView(view, 0);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ViewPager vp = (ViewPager) container;
        View view = (View) object;
        vp.removeView(view);
    }
}
