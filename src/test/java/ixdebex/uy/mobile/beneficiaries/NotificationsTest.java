/*
 * Exercises the inbox reached from the drawer and the message detail screen. The main user's inbox
 * holds 25 messages, 13 of them unread, and a second user has none. openInbox navigates and waits
 * for a non-empty adapter, row binds a fresh view for any position, and font loads a typeface that
 * titles are compared to by identity, to tell bold unread titles from regular read ones. Read
 * state is changed both through the screens and directly through ServerUtils. The tests check that
 * the list, the drawer badge, the count SessionHelper stores and the server count all follow it.
 */
package ixdebex.uy.mobile.beneficiaries;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import ixdebex.uy.mobile.beneficiaries.helper.ServerUtils;
import ixdebex.uy.mobile.beneficiaries.helper.SessionHelper;
import ixdebex.uy.mobile.beneficiaries.ui.main.MainActivity;
import ixdebex.uy.mobile.beneficiaries.ui.notifications.NotificationDetailActivity;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Inbox list and message detail. */
public class NotificationsTest extends AppTestCase {

    private static final String EMAIL = "maria.fernandez@correo.com.uy";

    @Test
    public void inboxListsNewestFirstWithUnreadInBoldPagesRefreshesAndCountsOnTheBadge() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        // The badge is the action view of the drawer's notifications item. Its text only settles
        // after the drawer is opened and the unread count loads.
        TextView badge = (TextView) drawerMenu(main).findItem(R.id.drawer_notifications).getActionView();
        openDrawer(main);
        waitFor("unread badge", () -> badge.getText().toString().equals("13"));
        assertEquals(View.VISIBLE, badge.getVisibility());

        ListView list = openInbox(main);
        // The first page holds 20 of the 25 messages. Titles carry the message number, and the
        // newest comes first, so row 0 is 25 and row 1 is 24.
        assertEquals(20, list.getAdapter().getCount());
        TextView first = row(list, 0).findViewById(R.id.notification_item_title);
        assertEquals("Recordatorio (25)", first.getText().toString());
        assertSame(font(R.string.app_font_bold), first.getTypeface());
        TextView second = row(list, 1).findViewById(R.id.notification_item_title);
        assertEquals("Cambio de PIN (24)", second.getText().toString());
        assertSame(font(R.string.app_font_regular), second.getTypeface());

        // Selecting the last row of the first page makes the list load the next page, which brings
        // the count to all 25.
        list.setSelection(19);
        waitFor("second page", () -> list.getAdapter().getCount() == 25);

        // Marks message 25 read on the server behind the app's back. The pull must reload from the
        // first page, back to 20 rows, show it regular, and lower the stored unread count from 13
        // to 12.
        new ServerUtils(app).setNotificationMessagesRead(Collections.singletonList(25), true);
        pullToRefresh(main.findViewById(R.id.swiperefresh));
        waitFor("reload", () -> list.getAdapter().getCount() == 20);
        TextView reloaded = row(list, 0).findViewById(R.id.notification_item_title);
        assertSame(font(R.string.app_font_regular), reloaded.getTypeface());
        assertEquals(12, SessionHelper.getNotificationMessagesUnreadCount(app));
    }

    @Test
    public void aRefreshDuringAPageLoadAndAScrollDuringARefreshSkipNoPage() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        ListView list = openInbox(main);

        // An end reach while the first page is loaded, followed at once by a refresh, must settle
        // on exactly one first page of 20 rows.
        reachEnd(list);
        pullToRefresh(main.findViewById(R.id.swiperefresh));
        finishBackgroundWork();
        assertEquals(20, list.getAdapter().getCount());

        // A refresh with an end reach during it, then a final end reach, must still give all 25
        // rows in order. Row 0 shows the refreshed read state, and the last row is message 1.
        new ServerUtils(app).setNotificationMessagesRead(Collections.singletonList(25), true);
        pullToRefresh(main.findViewById(R.id.swiperefresh));
        reachEnd(list);
        finishBackgroundWork();
        reachEnd(list);
        waitFor("second page", () -> list.getAdapter().getCount() == 25);
        assertSame(font(R.string.app_font_regular), ((TextView) row(list, 0).findViewById(R.id.notification_item_title)).getTypeface());
        assertTrue(((TextView) row(list, 24).findViewById(R.id.notification_item_title)).getText().toString().endsWith("(1)"));
    }

    @Test
    public void openingAnUnreadMessageMarksItReadAndDeleteRemovesItAfterConfirming() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        ListView list = openInbox(main);
        assertEquals(13, SessionHelper.getNotificationMessagesUnreadCount(app));

        // Opens the newest message, which is unread. The intent is peeked so that receiveResult
        // can answer this same request later.
        list.performItemClick(row(list, 0), 0, 0);
        Intent request = shadowOf(main).peekNextStartedActivity();
        NotificationDetailActivity detail = follow(main, NotificationDetailActivity.class);
        // The detail loads its content in the background, so the title is polled until it is
        // filled.
        waitFor("detail", () -> !text(detail.getWindow().getDecorView(), R.id.notification_detail_title).isEmpty());
        View screen = detail.getWindow().getDecorView();
        assertEquals("Recordatorio (25)", text(screen, R.id.notification_detail_title));
        assertEquals("28/06/2025 10:30", text(screen, R.id.notification_detail_date));
        assertTrue(text(screen, R.id.notification_detail_text).startsWith("Mensaje número 25"));
        // Opening an unread message must lower both the stored count and the server's count from
        // 13 to 12, and mark message 25 read on the server.
        waitFor("count lowered", () -> SessionHelper.getNotificationMessagesUnreadCount(app) == 12);
        ServerUtils server = new ServerUtils(app);
        assertTrue(server.getMessageDetail(25).isRead());
        assertEquals(12, server.getNotificationMessagesUnreadCount());

        // Delete first asks for confirmation. Until the confirm button is clicked, the server
        // still lists all 25 messages.
        detail.findViewById(R.id.notification_detail_delete_button).performClick();
        assertTrue(dialogShowing());
        assertEquals(app.getString(R.string.delete_notification_confirmation),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_text));
        assertEquals(25, server.getMessages(0, 30).getNotificationMessages().size());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        waitFor("detail closed", detail::isFinishing);
        assertEquals(24, server.getMessages(0, 30).getNotificationMessages().size());
        // A deleted id must make getMessageDetail throw ServerException, so reaching fail means
        // the message is still on the server.
        try {
            server.getMessageDetail(25);
            fail("message 25 still on the server");
        } catch (ServerUtils.ServerException expected) {
        }

        // Answers the detail request as cancelled. The list must still reload, with 20 rows that
        // now start at message 24.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        waitFor("list reloaded", () -> list.getAdapter().getCount() == 20
                && ((TextView) row(list, 0).findViewById(R.id.notification_item_title)).getText().toString().equals("Cambio de PIN (24)"));
    }

    @Test
    public void openingAReadMessageLeavesTheUnreadCountAlone() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        ListView list = openInbox(main);
        list.performItemClick(row(list, 1), 1, 0);
        NotificationDetailActivity detail = follow(main, NotificationDetailActivity.class);
        waitFor("detail", () -> text(detail.getWindow().getDecorView(), R.id.notification_detail_title)
                .equals("Cambio de PIN (24)"));
        // Real time and then a looper idle let any mark-read request answer. The count staying at
        // 13 shows that opening an already read message changes nothing.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, SessionHelper.getNotificationMessagesUnreadCount(app));
    }

    @Test
    public void emptyInboxShowsTheNoMessagesText() throws Exception {
        // This user has no messages, so openInbox, which waits for rows, would time out. The test
        // waits for the empty-state view instead, which may not exist until the fragment is
        // inflated.
        MainActivity main = startLoggedIn("carlos.rodriguez@correo.com.uy", "Clave5678");
        navigate(main, R.id.drawer_notifications);
        waitFor("empty inbox", () -> main.findViewById(R.id.no_notifications_msg) != null
                && main.findViewById(R.id.no_notifications_msg).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ListView) main.findViewById(R.id.notifications_listview)).getAdapter().getCount());
        assertEquals(0, SessionHelper.getNotificationMessagesUnreadCount(app));
    }

    @Test
    public void expiredAccessTokenIsRefreshedAndTheInboxStillLoads() throws Exception {
        MainActivity main = startLoggedIn(EMAIL, "Clave1234");
        // The token is taken before expiry, so the check below can show that loading the inbox
        // stored a new one, with no error dialog shown.
        String expired = SessionHelper.getSession(app).getToken();
        backend.expireAccessTokens();
        ListView list = openInbox(main);
        assertEquals(20, list.getAdapter().getCount());
        assertNotEquals(expired, SessionHelper.getSession(app).getToken());
        assertFalse(dialogShowing());
    }


    /**
     * Waits until the list exists and has at least one row, so it times out on an empty inbox.
     */
    private ListView openInbox(MainActivity main) {
        navigate(main, R.id.drawer_notifications);
        waitFor("inbox", () -> {
            ListView list = main.findViewById(R.id.notifications_listview);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
        });
        return main.findViewById(R.id.notifications_listview);
    }

    /**
     * Binds a new view for the position outside the list's layout, so rows that are not on screen,
     * such as row 24, can be read.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * The typeface loaded from the asset path in that string resource. The tests compare it with
     * assertSame against a title's current typeface.
     */
    private Object font(int pathId) {
        return TypefaceUtils.load(app.getAssets(), app.getString(pathId));
    }
}
