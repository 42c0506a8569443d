package mobi.vallefen.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.mapbox.mapboxsdk.geometry.LatLng;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mobi.vallefen.MainActivity;
import mobi.vallefen.R;
import mobi.vallefen.TestSupport;
import mobi.vallefen.menu.MenuFragment;
import mobi.vallefen.promos.PromoDetailsFragment;
import mobi.vallefen.promos.PromosFragment;
import mobi.vallefen.sail.MapFragment;
import mobi.vallefen.sail.MenuBottomSheetDialogFragment;

/** Conversations, chat, unread badge, channels, and offers (promos), from the map's menu button. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String name, token;
    private final List<Sailor> sailors = new ArrayList<>();

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        sailors.forEach(WebSocketClient::close);
    }

    @Test
    public void conversationsChannelsAndOffersAreListedAndSearchFiltersTheUsers() throws Exception {
        start();
        String bolek = unique("Bolek"), celina = unique("Celina");
        say(TestSupport.newAccount(bolek), "Ahoy from Bolek");
        say(TestSupport.newAccount(celina), "Hi from Celina");
        TestSupport.call("promo_fav", token, "id", "1", "fav", "1");
        MessagesFragment messages = open(R.id.messagesConstraintLayout, MessagesFragment.class);
        View list = messages.messagesRecyclerView;
        TestSupport.waitFor(() -> TestSupport.find(list, celina) != null);
        // the server's date-time of the last message, shown as today's
        TextView when = ((View) TestSupport.find(list, "Ahoy from Bolek").getParent()).findViewById(R.id.dateTextView);
        assertTrue(when.getText().toString().startsWith(activity.getString(R.string.common_today)));

        ((MaterialToolbar) messages.getView().findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        ((EditText) messages.getView().findViewById(R.id.searchEditText)).setText("bOL");
        TestSupport.idle();
        assertNotNull(TestSupport.find(list, bolek));
        assertNull(TestSupport.find(list, celina));

        tab(messages, 1);
        assertNotNull(TestSupport.find(list, "Mazury"));
        assertNotNull(TestSupport.find(list, "Regaty"));
        tab(messages, 2);
        assertNotNull(TestSupport.find(list, "Druga noc w porcie -20%"));
        tab(messages, 0);
        assertNotNull(TestSupport.find(list, celina));
    }

    @Test
    public void aMessageReachesTheOtherUsersOpenChatAndStaysInTheHistory() throws Exception {
        start();
        String bolek = unique("Bolek");
        Sailor other = say(TestSupport.newAccount(bolek), "Ahoy");
        MessagesUserFragment chat = openChat(bolek);
        TestSupport.waitFor(() -> TestSupport.find(chat.messagesRecyclerView, "Ahoy") != null);

        other.send("Are you on the lake?");
        TestSupport.waitFor(() -> TestSupport.find(chat.messagesRecyclerView, "Are you on the lake?") != null);
        assertNotNull("shown as the other's message", TestSupport.find(row(chat.messagesRecyclerView, "Are you on the lake?"), bolek));

        // "type" in the text, as in the server's own messages, must not hide it from the sender
        chat.messageEditText.setText("An Omega type, on Niegocin");
        chat.sendTextView.performClick();
        JSONObject relayed = other.next(m -> m.optJSONObject("messages") != null);
        assertEquals("An Omega type, on Niegocin", relayed.getJSONObject("messages").getJSONObject("0").getString("msg"));
        assertEquals(name, relayed.getJSONObject("messages").getJSONObject("0").getString("name"));
        TestSupport.waitFor(() -> TestSupport.find(chat.messagesRecyclerView, "An Omega type, on Niegocin") != null);

        back(chat);
        MessagesUserFragment again = openChat(bolek);
        TestSupport.waitFor(() -> TestSupport.find(again.messagesRecyclerView, "An Omega type, on Niegocin") != null);
        assertNotNull(TestSupport.find(again.messagesRecyclerView, "Are you on the lake?"));
        assertNotNull(TestSupport.find(row(again.messagesRecyclerView, "An Omega type, on Niegocin"), activity.getString(R.string.messages_me)));
    }

    @Test
    public void anOpenChatKeepsItsSailorWhenTheScreenIsRecreated() throws Exception {
        start();
        String bolek = unique("Bolek");
        Sailor other = say(TestSupport.newAccount(bolek), "Ahoy");
        openChat(bolek);
        controller.recreate(); // as on a rotation
        activity = controller.get();
        MessagesUserFragment chat = child(MessagesUserFragment.class);
        TestSupport.waitFor(() -> TestSupport.find(chat.messagesRecyclerView, "Ahoy") != null);
        chat.messageEditText.setText("Still here");
        chat.sendTextView.performClick();
        JSONObject relayed = other.next(m -> m.optJSONObject("messages") != null);
        assertEquals("Still here", relayed.getJSONObject("messages").getJSONObject("0").getString("msg"));
    }

    @Test
    public void theUnreadCountShowsOnTheBadge() throws Exception {
        start();
        String bolek = unique("Bolek");
        Sailor other = say(TestSupport.newAccount(bolek), "First");
        other.send("Second");
        other.next(m -> m.toString().contains("Second"));
        MainActivity.updateTimerDate("messages", null); // its 30 s are up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TestSupport.waitFor(() -> TestSupport.prefs().getInt("messagesCount", 0) == 2);
        assertEquals(View.VISIBLE, map().getView().findViewById(R.id.badgeConstraintLayout).getVisibility());

        MenuFragment menu = menu();
        assertEquals("2", ((TextView) menu.getView().findViewById(R.id.messagesNotifyTextView)).getText().toString());
        menu.getView().findViewById(R.id.messagesConstraintLayout).performClick();
        MessagesFragment messages = child(MessagesFragment.class);
        TestSupport.waitFor(() -> TestSupport.find(messages.messagesRecyclerView, bolek) != null);
        TextView unread = row(messages.messagesRecyclerView, bolek).findViewById(R.id.unreadTextView);
        assertEquals("2", unread.getText().toString());
        assertEquals(View.VISIBLE, unread.getVisibility());
    }

    @Test
    public void mutingAChatHidesItAndStopsItsUnreadCountUntilUnmuted() throws Exception {
        start();
        String bolek = unique("Bolek");
        Sailor other = say(TestSupport.newAccount(bolek), "Ahoy");
        MessagesUserFragment chat = openChat(bolek);
        TestSupport.waitFor(() -> TestSupport.find(chat.messagesRecyclerView, "Ahoy") != null);

        MaterialToolbar toolbar = chat.getView().findViewById(R.id.materialToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_mute, 0);
        String muted = activity.getString(R.string.messages_user_muted);
        TestSupport.waitFor(() -> TestSupport.find(chat.messagesRecyclerView, muted) != null);
        assertEquals(View.GONE, chat.getView().findViewById(R.id.sendMessageRelativeLayout).getVisibility());
        other.send("Still there?");
        other.next(m -> m.toString().contains("Still there?"));
        assertEquals(0, TestSupport.call("unread_messages", token).getJSONObject("unread").getInt("users"));

        back(chat);
        MessagesUserFragment again = openChat(bolek);
        TestSupport.waitFor(() -> TestSupport.find(again.messagesRecyclerView, muted) != null);
        assertNull(TestSupport.find(again.messagesRecyclerView, "Ahoy"));

        ((MaterialToolbar) again.getView().findViewById(R.id.materialToolbar)).getMenu().performIdentifierAction(R.id.menu_mute, 0);
        TestSupport.waitFor(() -> TestSupport.find(again.messagesRecyclerView, "Still there?") != null);
        assertEquals(View.VISIBLE, again.getView().findViewById(R.id.sendMessageRelativeLayout).getVisibility());
    }

    @Test
    public void aChannelOpensFromItsRowWithItsMessages() throws Exception {
        start();
        MessagesFragment messages = open(R.id.messagesConstraintLayout, MessagesFragment.class);
        TestSupport.waitFor(() -> messages.channels.size() > 0);
        tab(messages, 1);
        click(TestSupport.find(messages.messagesRecyclerView, "Mazury"));
        MessagesChannelFragment channel = child(MessagesChannelFragment.class);
        assertEquals("Mazury", ((MaterialToolbar) channel.getView().findViewById(R.id.materialToolbar)).getTitle().toString());
        TestSupport.waitFor(() -> TestSupport.find(channel.messagesRecyclerView, "Wolne miejsca przy kei B.") != null);
        assertNotNull(TestSupport.find(channel.messagesRecyclerView, "Bosman Mikołajki"));
        assertNull(TestSupport.find(channel.messagesRecyclerView, "Odprawa sterników o 9:00 w biurze regat."));
    }

    @Test
    public void anOpenChannelKeepsItsNameAndMessagesWhenTheScreenIsRecreated() throws Exception {
        start();
        MessagesFragment messages = open(R.id.messagesConstraintLayout, MessagesFragment.class);
        TestSupport.waitFor(() -> messages.channels.size() > 0);
        tab(messages, 1);
        click(TestSupport.find(messages.messagesRecyclerView, "Mazury"));
        child(MessagesChannelFragment.class);
        controller.recreate(); // as on a rotation
        activity = controller.get();
        MessagesChannelFragment channel = child(MessagesChannelFragment.class);
        assertEquals("Mazury", ((MaterialToolbar) channel.getView().findViewById(R.id.materialToolbar)).getTitle().toString());
        TestSupport.waitFor(() -> TestSupport.find(channel.messagesRecyclerView, "Wolne miejsca przy kei B.") != null);
    }

    @Test
    public void anOfferOpensFromTheMessagesOverTheMap() throws Exception {
        start();
        TestSupport.call("promo_fav", token, "id", "1", "fav", "1");
        MessagesFragment messages = open(R.id.messagesConstraintLayout, MessagesFragment.class);
        TestSupport.waitFor(() -> messages.offers.size() > 0);
        tab(messages, 2);
        click(TestSupport.find(messages.messagesRecyclerView, "Druga noc w porcie -20%"));
        TestSupport.idle();

        Fragment offer = activity.getSupportFragmentManager().findFragmentByTag("offer");
        assertTrue(offer instanceof OfferFragment);
        assertFalse("the menu sheet gives way", sheet().isAdded());
        assertNotNull(TestSupport.find(offer.getView(), "Przy postoju na dwie noce druga jest tańsza o 20%."));
        offer.getView().findViewById(R.id.phoneConstraintLayout).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+48 87 000 01 01", dial.getData().toString());
    }

    // offers (promos) from the menu

    @Test
    public void offersFilterByCategoryAndAFavouriteStaysAfterReload() throws Exception {
        start();
        PromosFragment.lastRefresh = null;
        PromosFragment promos = open(R.id.offersConstraintLayout, PromosFragment.class);
        RecyclerView list = promos.getView().findViewById(R.id.promosRecyclerView);
        View chips = promos.getView().findViewById(R.id.filtersLinearLayout);
        TestSupport.waitFor(() -> scrollTo(list, "Zupa rybna gratis") != null);
        assertNotNull(scrollTo(list, "Druga noc w porcie -20%"));
        assertNull("over already", scrollTo(list, "Liny -15 zł"));
        click(TestSupport.find(chips, "Gastronomia"));
        assertNull(scrollTo(list, "Druga noc w porcie -20%"));
        assertNotNull(scrollTo(list, "Zupa rybna gratis"));
        click(TestSupport.find(chips, "Gastronomia"));

        scrollTo(list, "Druga noc w porcie -20%");
        row(list, "Druga noc w porcie -20%").findViewById(R.id.promoFavImageView).performClick();
        TestSupport.waitFor(() -> favourite(1));
        back(promos);
        PromosFragment.lastRefresh = null;
        PromosFragment reloaded = open(R.id.offersConstraintLayout, PromosFragment.class);
        RecyclerView list2 = reloaded.getView().findViewById(R.id.promosRecyclerView);
        TestSupport.waitFor(() -> scrollTo(list2, "Zupa rybna gratis") != null);
        click(TestSupport.find(reloaded.getView().findViewById(R.id.filtersLinearLayout), activity.getString(R.string.promos_category_fav)));
        assertNotNull(scrollTo(list2, "Druga noc w porcie -20%"));
        assertNull(scrollTo(list2, "Zupa rybna gratis"));
    }

    @Test
    public void offersLeftBeforeTheyArriveStillLoadAndShowOnReturn() throws Exception {
        start();
        PromosFragment.lastRefresh = null;
        CountDownLatch held = TestSupport.holdRequests();
        back(open(R.id.offersConstraintLayout, PromosFragment.class));
        TestSupport.release(held);
        TestSupport.waitFor(() -> PromosFragment.lastRefresh != null);
        child(MenuFragment.class).getView().findViewById(R.id.offersConstraintLayout).performClick();
        RecyclerView list = child(PromosFragment.class).getView().findViewById(R.id.promosRecyclerView);
        assertNotNull(scrollTo(list, "Zupa rybna gratis"));
    }

    @Test
    public void anOfferFromANoticeClosedBeforeItLoadsStillLoadsTheOffers() throws Exception {
        start();
        PromosFragment.promos.clear();
        CountDownLatch held = TestSupport.holdRequests();
        // as the map opens a notice of an offer
        Bundle b = new Bundle();
        b.putInt("id", 1);
        b.putInt("from", 1);
        b.putString("type", "promoDetails");
        MenuBottomSheetDialogFragment offer = new MenuBottomSheetDialogFragment(b);
        offer.show(activity.getSupportFragmentManager(), "PromoDetailsFragment");
        TestSupport.waitFor(() -> offer.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout) instanceof PromoDetailsFragment
                && offer.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout).getView() != null);
        back(offer.getChildFragmentManager().findFragmentById(R.id.menuFrameLayout));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PromoDetailsFragment"));
        TestSupport.release(held);
        TestSupport.waitFor(() -> !PromosFragment.promos.isEmpty());
    }

    @Test
    public void anOfferOpensWithItsContactsFavouriteQrCodeAndPlaceOnTheMap() throws Exception {
        View details = promoDetails("Druga noc w porcie -20%");
        assertNotNull(TestSupport.find(details, "Przy postoju na dwie noce druga jest tańsza o 20%."));
        details.findViewById(R.id.phoneConstraintLayout).performClick();
        assertEquals("tel:+48 87 000 01 01", started().getData().toString());
        details.findViewById(R.id.emailConstraintLayout).performClick();
        Intent chooser = started();
        assertEquals("mailto:kontakt1@poi.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().toString());
        details.findViewById(R.id.webConstraintLayout).performClick();
        assertEquals("https://poi.example/1", started().getData().toString());
        ImageView qr = details.findViewById(R.id.qrImageView);
        TestSupport.waitFor(() -> qr.getDrawable() != null);

        details.findViewById(R.id.promoFavImageView).performClick();
        TestSupport.waitFor(() -> favourite(1));
        details.findViewById(R.id.mapConstraintLayout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(sheet() != null && sheet().isAdded());
        LatLng target = map().mapboxMap.getCameraPosition().target;
        assertEquals(53.7985, target.getLatitude(), 1e-6);
        assertEquals(21.5745, target.getLongitude(), 1e-6);
    }

    @Test
    public void anOfferWithoutEmailWebOrQrCodeDimsThoseRows() throws Exception {
        View details = promoDetails("Zupa rybna gratis");
        details.findViewById(R.id.emailConstraintLayout).performClick();
        details.findViewById(R.id.webConstraintLayout).performClick();
        assertNull(started());
        assertEquals(0.5f, details.findViewById(R.id.emailConstraintLayout).getAlpha(), 0);
        assertEquals(0.5f, details.findViewById(R.id.webConstraintLayout).getAlpha(), 0);
        assertEquals(View.GONE, details.findViewById(R.id.qrImageView).getVisibility());
    }

    // helpers

    /** Signs in a new user and shows the map. */
    private void start() throws Exception {
        name = unique("Ala");
        token = TestSupport.signIn(name);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TestSupport.waitFor(() -> map() != null && map().getView() != null);
    }

    private static String unique(String name) {
        return name + " " + System.nanoTime() % 1000000;
    }

    private MapFragment map() {
        return (MapFragment) activity.getSupportFragmentManager().findFragmentByTag("sail");
    }

    private MenuBottomSheetDialogFragment sheet() {
        return (MenuBottomSheetDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("menu");
    }

    /** The map's menu button, then the menu sheet. */
    private MenuFragment menu() throws Exception {
        map().getView().findViewById(R.id.menuImageButton).performClick();
        return child(MenuFragment.class);
    }

    /** A row of the menu sheet, then the screen it opens. */
    private <T extends Fragment> T open(int row, Class<T> screen) throws Exception {
        menu().getView().findViewById(row).performClick();
        return child(screen);
    }

    /** The screen shown in the menu sheet, once it is of that class and has its view. */
    private <T extends Fragment> T child(Class<T> screen) throws Exception {
        TestSupport.waitFor(() -> {
            Fragment f = sheet() == null ? null : sheet().getChildFragmentManager().findFragmentById(R.id.menuFrameLayout);
            return screen.isInstance(f) && f.getView() != null;
        });
        return screen.cast(sheet().getChildFragmentManager().findFragmentById(R.id.menuFrameLayout));
    }

    /** Offers from the menu, then the row of that title. */
    private View promoDetails(String title) throws Exception {
        start();
        PromosFragment.lastRefresh = null;
        RecyclerView list = open(R.id.offersConstraintLayout, PromosFragment.class).getView().findViewById(R.id.promosRecyclerView);
        TestSupport.waitFor(() -> scrollTo(list, title) != null);
        click(scrollTo(list, title));
        return child(PromoDetailsFragment.class).getView();
    }

    /** Whether the server keeps that promo as the signed-in user's favourite. */
    private boolean favourite(int promo) {
        try {
            JSONArray promos = TestSupport.call("promos", token).getJSONArray("promos");
            for (int i = 0; i < promos.length(); i++) {
                if (promos.getJSONObject(i).getInt("idPromo") == promo) {
                    return promos.getJSONObject(i).getBoolean("fav");
                }
            }
            return false;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Messages, then the conversation row of that user. */
    private MessagesUserFragment openChat(String user) throws Exception {
        MessagesFragment messages = sheet() != null ? child(MessagesFragment.class) : open(R.id.messagesConstraintLayout, MessagesFragment.class);
        TestSupport.waitFor(() -> TestSupport.find(messages.messagesRecyclerView, user) != null);
        click(TestSupport.find(messages.messagesRecyclerView, user));
        return child(MessagesUserFragment.class);
    }

    /** The toolbar's back arrow. */
    private static void back(Fragment screen) {
        MaterialToolbar toolbar = screen.getView().findViewById(R.id.materialToolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof ImageButton && toolbar.getNavigationContentDescription().equals(v.getContentDescription())) {
                v.performClick();
            }
        }
        TestSupport.idle();
    }

    private static void tab(MessagesFragment messages, int index) {
        ((TabLayout) messages.getView().findViewById(R.id.tabLayout)).getTabAt(index).select();
        TestSupport.idle();
    }

    /** The next activity the app started, passing over the map's permission requests. */
    private Intent started() {
        Intent next;
        do {
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()));
        return next;
    }

    /** Scrolls the list row by row until one shows that text; null when none does. */
    private static View scrollTo(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount() && TestSupport.find(list, text) == null; i++) {
            list.scrollToPosition(i);
            TestSupport.idle();
        }
        return TestSupport.find(list, text);
    }

    /** The list row holding that text. */
    private static View row(View list, String text) {
        View v = TestSupport.find(list, text);
        while (v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Taps the nearest clickable view around v, as a finger on it would. */
    private static void click(View v) {
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        TestSupport.idle();
    }

    /** Connects another user to the chat with the signed-in one and sends a first message. */
    private Sailor say(String otherToken, String text) throws Exception {
        int me = TestSupport.call("users", otherToken, "search", name).getJSONArray("users").getJSONObject(0).getInt("idUser");
        Sailor other = new Sailor(otherToken, me);
        sailors.add(other);
        assertTrue(other.connectBlocking(10, TimeUnit.SECONDS));
        other.send(text);
        other.next(m -> m.toString().contains(text));
        return other;
    }

    /** Another signed-in user on the chat socket; what the server sends it is queued. */
    static class Sailor extends WebSocketClient {
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();

        Sailor(String token, int user) {
            super(URI.create(System.getProperty("vallefen.chat") + "users?token=" + token + "&user=" + user));
        }

        interface Match {
            boolean test(JSONObject m) throws JSONException;
        }

        /** The next message that matches, within 10 s. */
        JSONObject next(Match match) throws Exception {
            for (JSONObject m; (m = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (match.test(m)) {
                    return m;
                }
            }
            throw new AssertionError("no such chat message");
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            try {
                received.add(new JSONObject(message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
