/*
 * Displays one Offer passed to the one-argument constructor. After the views are looked up,
 * printOffer copies the offer's fields into them and attaches dial, mail and browser intents to
 * the contact rows. The from value is read from the fragment arguments in onCreate. The toolbar
 * button pops nothing itself: it sends back through the activity's back dispatcher.
 */
package mobi.vallefen.messages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.MaterialToolbar;

import mobi.vallefen.R;
import mobi.vallefen.helpers.CircleImageView;
import mobi.vallefen.helpers.Names;
import mobi.vallefen.helpers.Pop;
import mobi.vallefen.helpers.RestClient;
import mobi.vallefen.models.objects.Offer;

/**
 * One offer of the messages' offers tab, shown over the map in the activity's frameLayout (tag
 * "offer"). Back leaves it through the activity's back stack, which brings back the screen named by
 * the "from" argument.
 */
public class OfferFragment extends Fragment {

    public static final String TAG = "OfferFragment";

    public View rootView;
    public LayoutInflater localInflater;
    public Context contextThemeWrapper;
    MaterialToolbar materialToolbar;
    NestedScrollView offerNestedScrollView;
    CircleImageView offerAvatarCircleImageView;
    TextView offerNameTextView;
    TextView offerTitleTextView;
    TextView offerSaleTextView;
    ImageView offerTypeImageView;
    TextView offerTypeTextView;
    ImageView offerCalendarImageView;
    TextView offerDateTextView;
    TextView offerInfoTextView;
    TextView offerContentTextView;
    ConstraintLayout phoneConstraintLayout;
    ConstraintLayout emailConstraintLayout;
    ConstraintLayout webConstraintLayout;

    /**
     * Kept only in this field, not in the arguments. With the no-argument constructor it is null,
     * printOffer is skipped, and the views keep their layout defaults.
     */
    private Offer offer;
    /**
     * The screen the offer was opened from ("messages").
     */
    public String from = "";

    public OfferFragment() {
    }

    public OfferFragment(Offer offer) {
        this.offer = offer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key falls back to the empty string, matching the field's initial value.
            from = bundle.getString("from", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        localInflater = inflater.cloneInContext(contextThemeWrapper);
        rootView = localInflater.inflate(R.layout.fragment_offer, container, false);

        materialToolbar = rootView.findViewById(R.id.materialToolbar);
        materialToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the dispatcher so that any registered back callbacks run exactly as
                // on a system back.
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });

        offerNestedScrollView = rootView.findViewById(R.id.offerNestedScrollView);
        offerAvatarCircleImageView = rootView.findViewById(R.id.offerAvatarCircleImageView);
        offerNameTextView = rootView.findViewById(R.id.offerNameTextView);
        offerTitleTextView = rootView.findViewById(R.id.offerTitleTextView);
        offerSaleTextView = rootView.findViewById(R.id.offerSaleTextView);
        offerTypeImageView = rootView.findViewById(R.id.offerTypeImageView);
        offerTypeTextView = rootView.findViewById(R.id.offerTypeTextView);
        offerCalendarImageView = rootView.findViewById(R.id.offerCalendarImageView);
        offerDateTextView = rootView.findViewById(R.id.offerDateTextView);
        offerInfoTextView = rootView.findViewById(R.id.offerInfoTextView);
        offerContentTextView = rootView.findViewById(R.id.offerContentTextView);
        phoneConstraintLayout = rootView.findViewById(R.id.phoneConstraintLayout);
        emailConstraintLayout = rootView.findViewById(R.id.emailConstraintLayout);
        webConstraintLayout = rootView.findViewById(R.id.webConstraintLayout);

        if (offer != null) {
            printOffer();
        }

        return rootView;
    }

    /**
     * Fills the views as the offers list row does, and wires the call, e-mail and web rows; a row
     * whose field is missing stays dimmed and not clickable.
     */
    public void printOffer() {
        materialToolbar.setTitle(offer.userName);

        if (offer.isPhoto) {
            // Only offers with isPhoto load an image; otherwise the avatar keeps its layout
            // default. The address is RestClient.backend's result followed by the session token
            // and idOffer.
            String url = RestClient.backend("https://media.example/offer_image.jpg?token=") + RestClient.token + "&id=" + offer.idOffer;
            // The placeholder is shown while the image loads.
            Glide.with(this).load(url).placeholder(R.drawable.ic_offer_placeholder).signature(new Pop.IntegerVersionSignature()).into(offerAvatarCircleImageView);
        }

        offerNameTextView.setText(offer.userName);
        offerTitleTextView.setText(offer.name);
        offerInfoTextView.setText(offer.shortContent);
        offerContentTextView.setText(offer.content);

        // The sale badge appears only for type 2 with a discount strictly between 0 and 100. For
        // example, 25 shows "25%", while 0 or 100 leave the badge's visibility unchanged.
        if (offer.type == 2 && offer.discount > 0 && offer.discount < 100) {
            offerSaleTextView.setText(offer.discount + "%");
            offerSaleTextView.setVisibility(View.VISIBLE);
        }

        // Types 1 to 3 pick the icon, and only type 3 also sets the type label. Any other value
        // keeps the layout's icon and label.
        switch (offer.type) {
            case 1:
                offerTypeImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_offer_info));
                break;
            case 2:
                offerTypeImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_offer_promo));
                break;
            case 3:
                offerTypeImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_offer_event));
                offerTypeTextView.setText(getString(R.string.messages_offers_type_event));
                break;
            default:
                break;
        }

        // With both start and end, a range with times is shown. With only start, a single date
        // with today or yesterday wording is shown. With no start, the calendar icon and the date
        // are hidden, and an end on its own is ignored.
        if (offer.start != null) {
            if (offer.end != null) {
                offerDateTextView.setText(Names.getNiceDatesWithTime(offer.start, offer.end, true, false, true));
            } else {
                offerDateTextView.setText(Names.getNiceDateWithTodayAndYesterday(offer.start, true, false));
            }
        } else {
            offerCalendarImageView.setVisibility(View.GONE);
            offerDateTextView.setVisibility(View.GONE);
        }

        // Null and empty both count as missing, for each of the three contact fields.
        if (offer.phone != null && !offer.phone.equals("")) {
            phoneConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only opens the dialer with the number filled in, so the user
                    // still places the call.
                    callIntent.setData(Uri.parse("tel:" + offer.phone));
                    startActivity(callIntent);
                }
            });
        } else {
            phoneConstraintLayout.setAlpha(0.5f);
        }

        if (offer.email != null && !offer.email.equals("")) {
            emailConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // SENDTO with a mailto URI limits the choice to apps that handle e-mail; the
                    // chooser title is the literal "email".
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + offer.email));
                    startActivity(Intent.createChooser(emailIntent, "email"));
                }
            });
        } else {
            emailConstraintLayout.setAlpha(0.5f);
        }

        if (offer.url != null && !offer.url.equals("")) {
            webConstraintLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // startActivity throws when no app can view the URI, for example a url without
                    // a scheme. The catch only logs, so the tap then does nothing visible.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(offer.url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            webConstraintLayout.setAlpha(0.5f);
        }

        // Made visible only after every field is set, so a partly filled offer is not shown.
        offerNestedScrollView.setVisibility(View.VISIBLE);
    }
}
