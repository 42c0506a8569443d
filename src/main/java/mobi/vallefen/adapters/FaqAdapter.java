/*
 * Feeds a RecyclerView with a list of Faq entries, each shown as a question row whose answer can
 * be expanded and collapsed by tapping. Callers fill the list with addItem and empty it with
 * clearData, and both redraw the whole list. getItemViewType picks the row type,
 * onCreateViewHolder inflates the matching layout, the ViewHolder looks up its child views, and
 * onBindViewHolder fills them and wires the expand and collapse taps. Whether an answer is open is
 * held only in the answer view's visibility, not in the Faq data.
 */
package mobi.vallefen.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import mobi.vallefen.R;
import mobi.vallefen.models.objects.Faq;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.ViewHolder> {

    public static final int ROW_ITEM = 0;
    public static final int HEADER_ITEM = 1;
    public static final int NO_DATA = 2;

    //values
    private ArrayList<Faq> itemData;
    private boolean noData;

    private Context context;
    /**
     * Stays null when the adapter is built with a null context; otherwise it is opened in private
     * mode under the app's preferences key.
     */
    public SharedPreferences sharedPreferences;

    //methods : constructor
    public FaqAdapter(Context context) {
        itemData = new ArrayList<>();
        noData = false;

        this.context = context;
        if (context != null)
            sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preferences_key), Context.MODE_PRIVATE);
    }

    //methods : adding info
    public void addItem(Faq faq) {
        itemData.add(faq);
        notifyDataSetChanged();
    }

    //methods: Clear
    public void clearData() {
        noData = false;
        itemData.clear();
        notifyDataSetChanged();
    }

    @Override
    public FaqAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;

        View v;
        switch (viewType) {
            case ROW_ITEM:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_faq, parent, false);
                vh = new ViewHolder(v, ROW_ITEM);
                break;

            // no data
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_event_no_data, parent, false);
                vh = new ViewHolder(v, NO_DATA);
                break;
        }

        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Integer pos = position;
        int viewType = getItemViewType(position);
        int nextViewType = getItemViewType(position + 1);

        // Child views are looked up only for ROW_ITEM holders, so this guard keeps binding away
        // from the null fields of a placeholder row.
        if (viewType == ROW_ITEM && !noData && itemData.size() > 0) {
            // The header text shows only above the first question. Every other row sets it to GONE
            // so it takes no space, and this must be redone on each bind because holders are
            // reused.
            if (pos == 0) {
                holder.faqHeaderTextView.setVisibility(View.VISIBLE);
            } else
                holder.faqHeaderTextView.setVisibility(View.GONE);

            final Faq faq = itemData.get(position);

            holder.faqQuestionTextView.setText(faq.question);
            holder.faqAnswerTextView.setText(faq.answer);

            // The icon follows the visibility the answer view already has, so plus and minus match
            // it. Binding never sets that visibility itself.
            if (holder.faqAnswerTextView.getVisibility() == View.VISIBLE) {
                holder.faqImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.circle_minus));
            } else
                holder.faqImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.circle_plus));

            // Tapping the question switches the answer between GONE and VISIBLE and swaps the icon
            // to match. The image listener below does the same, so either view works as the
            // toggle.
            holder.faqQuestionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.faqAnswerTextView.getVisibility() == View.VISIBLE) {
                        holder.faqImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.circle_plus));
                        holder.faqAnswerTextView.setVisibility(View.GONE);
                    } else {
                        holder.faqImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.circle_minus));
                        holder.faqAnswerTextView.setVisibility(View.VISIBLE);
                    }
                }
            });

            holder.faqImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (holder.faqAnswerTextView.getVisibility() == View.VISIBLE) {
                        holder.faqImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.circle_plus));
                        holder.faqAnswerTextView.setVisibility(View.GONE);
                    } else {
                        holder.faqImageView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.circle_minus));
                        holder.faqAnswerTextView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // getItemCount equals itemData.size(), so every position RecyclerView binds is below it
        // and gives ROW_ITEM. NO_DATA comes back only for positions past the end, such as position
        // + 1 on the last row.
        int onscreenItems = getItemCount();

        int type = NO_DATA;

        if (onscreenItems > 0 && position < itemData.size()) {
            type = ROW_ITEM;
        }
        return type;
    }

    public int getItemCount() {
        return itemData.size();
    }

    /**
     * Ids equal positions, so an id belongs to a slot rather than to a Faq and changes when items
     * shift.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        TextView faqHeaderTextView, faqQuestionTextView, faqAnswerTextView;
        ImageView faqImageView;

        ViewHolder(View v, int viewType) {
            super(v);

            // For any other view type all four fields stay null.
            if (viewType == ROW_ITEM) {
                faqHeaderTextView = v.findViewById(R.id.faqHeaderTextView);
                faqQuestionTextView = v.findViewById(R.id.faqQuestionTextView);
                faqImageView = v.findViewById(R.id.faqImageView);
                faqAnswerTextView = v.findViewById(R.id.faqAnswerTextView);
            }
        }
    }
}
