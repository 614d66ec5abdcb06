/*
 * Tests the talk screen under Robolectric by opening it with a HostInfo intent and driving it
 * through buttons, list clicks, received commands and recognizer callbacks. Helpers wait by idling
 * the main looper and read rows back from the list adapter. They finish each child screen the talk
 * opens by building it from the started intent and delivering its result back to the talk.
 * Assertions check the adapter, the drawn views, the stored utterances and the files the screen
 * writes.
 */
package jp.renranex.udtalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextPaint;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.peldato.dsr.mobiletoolkit.SpeechRecognitionTest;

import jp.renranex.db.ConnectionObject;
import jp.renranex.db.RoomTalkDatabaseHelper;
import jp.renranex.db.UtteranceContainerObject;
import jp.renranex.db.UtteranceObject;
import jp.renranex.utils.SRLJSONArray;
import jp.renranex.utils.SRLJSONObject;
import jp.renranex.utils.SRLTextView;
import jp.renranex.utils.SRLTranslator;
import jp.renranex.view.DrawView;
import jp.renranex.view.VolumeView;

/**
 * Tests that need real pixels ask for native graphics on their own; the rest rely on the shadow
 * canvas recording the text drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkScreenTest {

    /** Opens the talk screen the way the home list's own-talk row does, and waits for today's talk. */
    static UtteranceActivity openTalk() {
        // The HostInfo map is put in the intent as a serializable extra, with only the "Name"
        // entry set.
        HashMap<String, String> hostInfo = new HashMap<>();
        hostInfo.put("Name", "single");
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("HostInfo", hostInfo);
        ActivityController<UtteranceActivity> controller = Robolectric.buildActivity(UtteranceActivity.class, intent).setup();
        UtteranceActivity talk = controller.get();
        // The condition reads the latest dialog, so the screen must have shown one during setup or
        // the wait throws.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        return talk;
    }

    static void waitFor(BooleanSupplier condition) {
        // Makes at most 1200 polls of 25 ms each, about 30 seconds. Each poll first idles the main
        // looper so work posted from background threads can run and change the condition.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a wait that ran out fails the test
        // here.
        assertTrue(condition.getAsBoolean());
    }

    static UtteranceObject row(UtteranceActivity talk, int position) {
        ListView list = talk.findViewById(R.id.utteranceListView);
        // A position past the end fails here rather than as an index error in the adapter.
        assertTrue(list.getAdapter().getCount() > position);
        ArrayList<HashMap<String, Object>> group = (ArrayList<HashMap<String, Object>>) list.getAdapter().getItem(position);
        // Each list item is a group of parts; the row is read from the last part's "command"
        // entry, so a group reports its latest part.
        return (UtteranceObject) group.get(group.size() - 1).get("command");
    }

    static int rows(UtteranceActivity talk) {
        return ((ListView) talk.findViewById(R.id.utteranceListView)).getAdapter().getCount();
    }

    /** Stored utterances of this device's talk. */
    static List<UtteranceObject> stored(UtteranceActivity talk) throws Exception {
        // Reads every stored utterance through a new helper on the same context, with no filter by
        // day.
        return new RoomTalkDatabaseHelper(talk).getDao(UtteranceObject.class).queryForAll();
    }

    /** Follows the screen the talk opened, runs it with the given step and hands its result back. */
    static <T extends Activity> void finishNext(UtteranceActivity talk, Class<T> type, java.util.function.Consumer<T> step) {
        // Takes the next activity started for a result, so the talk must have opened exactly the
        // screen this call expects.
        Intent intent = shadowOf(talk).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        step.accept(screen);
        // The step must make the screen finish, for example by a send click, or no result would be
        // meaningful.
        assertTrue(screen.isFinishing());
        // Delivers the child's result code and data to the talk as its activity result. The
        // following idle runs whatever that handling posted to the main looper.
        shadowOf(talk).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void typeUtterance(UtteranceActivity talk, String text) {
        // The keyboard button opens the editor; the send click closes it and hands the typed text
        // back.
        talk.findViewById(R.id.keyboardImageButton).performClick();
        finishNext(talk, EditUtteranceActivity.class, edit -> {
            ((EditText) edit.findViewById(R.id.utteranceEditText)).setText(text);
            edit.findViewById(R.id.sendButton).performClick();
        });
    }

    /** Starts the talk screen's recognizer on the given server with a tone as the microphone. */
    static UtteranceActivity speak(String dsrServer) {
        UDTPreferences.UDTPreferencesEditor editor = new UDTPreferences(RuntimeEnvironment.getApplication()).edit();
        // The login info is committed before tapToTalk opens the screen. It carries the recognizer
        // address under "Dsr1" and an empty "Http1"; the key keeps its own spelling.
        editor.putString("businnes_login_info", "{\"Dsr1\":\"" + dsrServer + "\",\"Http1\":\"\"}");
        editor.commit();
        return tapToTalk();
    }

    /** Opens the talk screen and taps to talk, with a tone as the microphone. */
    static UtteranceActivity tapToTalk() {
        // Gives the shadow media player an empty media description for every source, so playing a
        // sound does not fail for lack of one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        UtteranceActivity talk = openTalk();
        // The tone source class is set after the screen opens and before the tap that starts
        // recording.
        talk._amiAgencyViewController.setAudioRecordClass(SpeechRecognitionTest.ToneSource.class.getName());
        talk.findViewById(R.id.resumeAndPauseButton).performClick();
        return talk;
    }

    @Test
    public void speechIsCaptionedAsAFinalizedRowAndStored() throws Exception {
        // The property is set before speaking. Its segments are separated by "|" as written form
        // and reading, and the expected row "今日は晴れ" joins the written forms and leaves out the
        // "<->" segment.
        System.setProperty("amidsrc.results", "今日:キョー|は:ワ|<->:x|晴れ:ハレ\t\t\t\t\t");
        UtteranceActivity talk = speak("dsr.example:9000");
        // Waits for exactly one row whose last part has reached the finalized phase.
        waitFor(() -> rows(talk) == 1 && "finalized".equals(row(talk, 0).phase));
        // A second tap pauses, which the next assertion checks through the resume flag.
        talk.findViewById(R.id.resumeAndPauseButton).performClick();
        assertFalse(talk._isPeldaToResumed);
        assertEquals("今日は晴れ", row(talk, 0).text);
        assertTrue(row(talk, 0).endOfUtterance);
        assertEquals("今日は晴れ", stored(talk).get(0).text);
    }

    @Test
    public void volumeViewIsRedrawnWhenTalkingStops() {
        UtteranceActivity talk = speak("dsr.example:9000");
        // Waits until recording has started before clearing the flag, so only an invalidation
        // caused by the stop is counted.
        waitFor(() -> talk._isPeldaToResumed);
        VolumeView volume = talk.findViewById(R.id.volumeView);
        shadowOf(volume).clearWasInvalidated();
        talk.findViewById(R.id.resumeAndPauseButton).performClick();
        assertFalse(talk._isPeldaToResumed);
        assertTrue(shadowOf(volume).wasInvalidated());
    }

    /** The row at this position as the list draws it. */
    static View rowView(UtteranceActivity talk, int position) {
        ListView list = talk.findViewById(R.id.utteranceListView);
        // A null convert view makes the adapter build a fresh view, reflecting the current data
        // rather than a recycled row.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void rowInAnotherLanguageShowsItsFlag() {
        UtteranceActivity talk = openTalk();
        // The user's locale is English, so a Japanese row differs from it and is expected to show
        // the Japanese flag.
        GroupExtensionsTest.set(talk, "usersLocaleIdentifier", "en-US");
        GroupExtensionsTest.receive(talk, "peer", "g1", "こんにちは");
        ImageView flag = rowView(talk, 0).findViewById(R.id.flagImageView);
        assertEquals(View.VISIBLE, flag.getVisibility());
        // The shadow drawable tells which resource the flag image was created from.
        assertEquals(R.drawable.flags_jp, shadowOf(flag.getDrawable()).getCreatedFromResId());
    }

    /** Draws the text view 400 pixels wide and hands back what it drew. */
    static ShadowCanvas drawn(SRLTextView view) {
        // The width is exactly 400 while the height is unspecified, so the view picks its own
        // height and is laid out at that height. The canvas bitmap is 400 by 400 whichever height
        // results.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, 400, view.getMeasuredHeight());
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    @Test
    public void rowSegmentWithoutTextAddsNothing() {
        SRLTextView view = new SRLTextView(RuntimeEnvironment.getApplication());
        // The middle segment has no text; the view's text joins the other two, and the drawing
        // records one call per character with nothing between them.
        view.setTextArray(new SRLJSONArray("[{\"text\":\"今日\"},{},{\"text\":\"は\"}]"), "ja", new SRLJSONArray("[]"));
        assertEquals("今日は", view.getText());
        ShadowCanvas canvas = drawn(view);
        ArrayList<String> texts = new ArrayList<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            texts.add(canvas.getDrawnTextEvent(i).text);
        }
        assertEquals(List.of("今", "日", "は"), texts);
    }

    @Test
    public void readingNarrowerThanItsWordIsCentredAboveIt() {
        SRLTextView view = new SRLTextView(RuntimeEnvironment.getApplication());
        // The reading list pairs a written form with its spoken form. Only "今日" gets a reading;
        // "は" has none.
        view.setText("今日は", "ja", new SRLJSONArray("[{\"writtenForm\":\"今日\",\"spokenForm\":\"きょう\"}]"));
        HashMap<String, Float> x = new HashMap<>();
        ShadowCanvas canvas = drawn(view);
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            x.put(canvas.getDrawnTextEvent(i).text, canvas.getDrawnTextEvent(i).x);
        }
        // The reading is drawn at half size.
        TextPaint paint = new TextPaint();
        float word = paint.measureText("今日");
        float reading = paint.measureText("きょう") / 2;
        // Centring puts the first reading character at the word's start plus half the leftover
        // width. For example a 40-pixel word with a 30-pixel reading drawn at half size (15
        // pixels) starts the reading 12.5 pixels to the right.
        assertEquals(x.get("今") + (word - reading) / 2, x.get("き"), 0.001);
    }

    @Test
    public void rowBeingReadAloudShowsTheSpeakingMarkUntilDone() {
        // Japanese is made available and initialisation success is reported by hand, because the
        // shadow engine does not call its listener itself. The main screen is built first since
        // that is where the speech engine is created.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPAN);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        UtteranceActivity talk = openTalk();
        GroupExtensionsTest.set(talk, "usersLocaleIdentifier", "ja-JP");
        // The button is pressed once before any row arrives.
        talk.findViewById(R.id.speechMuteImageButton).performClick();
        // The speaking mark of the row at each refresh of the list.
        ArrayList<Integer> marks = new ArrayList<>();
        // Records the speaking mark at every refresh of the list, using a freshly built row view
        // so each record shows the data of that refresh.
        talk._utteranceAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (rows(talk) > 0) {
                    marks.add(rowView(talk, 0).findViewById(R.id.speechImageView).getVisibility());
                }
            }
        });
        GroupExtensionsTest.receive(talk, "peer", "g1", "こんにちは");
        // Passes only when the mark was visible at some refresh and invisible at the latest one,
        // which shows it was turned off once reading ended.
        waitFor(() -> marks.contains(View.VISIBLE) && marks.get(marks.size() - 1) == View.INVISIBLE);
    }

    /** The "connecting" command of the peer "Peer". */
    static SRLJSONObject peerConnecting() {
        // Tests add fields to this command before passing it to onReceiveCommand.
        SRLJSONObject connecting = new SRLJSONObject();
        connecting.put("uniqueIdentifier", "peer");
        connecting.put("phase", "connecting");
        connecting.put("name", "Peer");
        return connecting;
    }

    @Test
    public void speakersIconCacheIsSavedWhenTheTalkGoesToTheBackground() throws Exception {
        UtteranceActivity talk = openTalk();
        SRLJSONObject connecting = peerConnecting();
        // The icon user id is the key the cache file is expected to hold.
        connecting.put("icon_user_id", "u-peer");
        talk.onReceiveCommand(connecting);
        GroupExtensionsTest.receive(talk, "peer", "g1", "こんにちは");
        // The row's view is built before the pause, so a row of this speaker has been shown before
        // the cache is saved.
        rowView(talk, 0);
        talk.onPause();
        assertTrue(MainActivity.readJsonFromFile("iconImageCacheInfo2.json", talk).has("u-peer"));
    }

    @Test
    public void speakerWhoseColourIsNoNumberKeepsTheRestOfItsEntry() throws Exception {
        UtteranceActivity talk = openTalk();
        SRLJSONObject connecting = peerConnecting();
        // Red is an empty string, which is not a number, while green is a valid number. The stored
        // entry must still keep green and the icon id.
        connecting.put("balloon_color_r", "");
        connecting.put("balloon_color_g", "0.25");
        connecting.put("icon_user_id", "u-peer");
        talk.onReceiveCommand(connecting);
        ConnectionObject stored = new RoomTalkDatabaseHelper(talk).getDao(ConnectionObject.class).queryForAll().stream()
                .filter(c -> "peer".equals(c.uniqueIdentifier)).findFirst().get();
        assertEquals(0.25f, stored.g, 0);
        assertEquals("u-peer", stored.iconUserId);
    }

    /** The picture behind the talk list, or null. */
    static Bitmap background(UtteranceActivity talk) {
        Drawable drawable = ((ImageView) talk.findViewById(R.id.backgroundImageView)).getDrawable();
        // The drawable is expected to be a bitmap drawable whenever one is set.
        return drawable == null ? null : ((BitmapDrawable) drawable).getBitmap();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void businessAccountsBackgroundIsShownBehindTheTalk() throws Exception {
        // Before any login the talk has no background picture.
        assertNull(background(openTalk()));
        AccountScreensTest.logInAsOffice();
        // Waits until the login has written the background file named for the account into the
        // app's files directory. Only then is a second talk screen opened and expected to show a
        // picture 8 pixels wide.
        AccountScreensTest.waitUntil(() -> RuntimeEnvironment.getApplication().getFileStreamPath("background_office@captions.example").exists());
        assertEquals(8, background(openTalk()).getWidth());
    }

    @Test
    public void officeLoginCaptionsSpeech() throws Exception {
        System.setProperty("amidsrc.results", "会議:カイギ|です:デス\t\t\t\t\t");
        // Unlike speak(), no login info is written by hand here before tapping.
        AccountScreensTest.logInAsOffice();
        UtteranceActivity talk = tapToTalk();
        waitFor(() -> rows(talk) == 1 && "finalized".equals(row(talk, 0).phase));
        assertEquals("会議です", row(talk, 0).text);
    }

    @Test
    public void recognizerConnectionFailureIsReported() {
        UtteranceActivity talk = speak("fail.example:9000");
        // Waits until an alert is actually showing, not just created. The talk must then be paused
        // with no row added.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(talk.getString(R.string.message_can_not_open_recognizer), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(talk._isPeldaToResumed);
        assertEquals(0, rows(talk));
    }

    @Test
    public void typedUtteranceIsAddedAndEditChangesTheRow() throws Exception {
        UtteranceActivity talk = openTalk();
        typeUtterance(talk, "hello there");
        assertEquals(1, rows(talk));
        assertEquals("hello there", row(talk, 0).text);
        // A typed utterance starts in the "direct" phase; after editing it becomes "finalized".
        assertEquals("direct", row(talk, 0).phase);

        ListView list = talk.findViewById(R.id.utteranceListView);
        // Clicking the row opens the editor for it.
        list.performItemClick(null, 0, 0);
        finishNext(talk, EditUtteranceActivity.class, edit -> {
            EditText text = edit.findViewById(R.id.utteranceEditText);
            text.setText("hello world");
            // Each keystroke already reaches the list.
            assertEquals("hello world", row(talk, 0).text);
            edit.findViewById(R.id.sendButton).performClick();
        });
        // The edit replaces the row instead of adding one, and the stored copy changes with it.
        assertEquals(1, rows(talk));
        assertEquals("hello world", row(talk, 0).text);
        assertEquals("finalized", row(talk, 0).phase);
        assertEquals("hello world", stored(talk).get(0).text);
    }

    @Test
    public void peersRowWithoutATimeKeepsItsLanguageWhileEdited() {
        UtteranceActivity talk = openTalk();
        // The peer's utterance comes without a timestamp.
        SRLJSONObject command = new SRLJSONObject();
        // The command carries both a language code and a locale identifier, and both must survive
        // the edit.
        command.put("phase", "finalized");
        command.put("uniqueIdentifier", "peer");
        command.put("utteranceIdentifier", "g1:0");
        command.put("text", "こんにちは");
        command.put("language", "ja");
        command.put("localeIdentifier", "ja-JP");
        command.put("endOfUtterance", true);
        talk.onReceiveCommand(command);
        // Idling lets the work posted from the received command reach the list before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        ((ListView) talk.findViewById(R.id.utteranceListView)).performItemClick(null, 0, 0);
        finishNext(talk, EditUtteranceActivity.class, edit -> {
            ((EditText) edit.findViewById(R.id.utteranceEditText)).setText("こんばんは");
            assertEquals("ja-JP", row(talk, 0).localeIdentifier);
            edit.findViewById(R.id.sendButton).performClick();
        });
        assertEquals("こんばんは", row(talk, 0).text);
        assertEquals("ja", row(talk, 0).language);
    }

    @Test
    public void blankTextTypedOverARowWithoutALanguageHasNone() throws Exception {
        // The editor asks for the language of such text and waits for the answer.
        assertNull(CompletableFuture.supplyAsync(() -> SRLTranslator.detectLanguage("   ")).get(30, TimeUnit.SECONDS));
    }

    @Test
    public void partOfAGroupIsPickedForEditing() {
        UtteranceActivity talk = openTalk();
        // A result with a stable part that ends in a comma becomes two parts of one group.
        talk.resultCreated("r1", new HashMap<>());
        talk.resultUpdate("r1", new ArrayList<>(List.of("》good|》morning|》、|every")), new HashMap<>());
        // The accepted text ends in "everyone" where the update had "every", so the second part
        // takes the final words.
        talk.handleResultAccepted("r1", "good|morning|、|everyone", "", "", "", new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rows(talk));

        ((ListView) talk.findViewById(R.id.utteranceListView)).performItemClick(null, 0, 0);
        // The group's row opens the parts screen, not the editor. Clicking the second part opens
        // the editor for that part alone.
        finishNext(talk, UtteranceGroupActivity.class, group -> {
            ListView parts = group.findViewById(R.id.utteranceListView);
            assertEquals(2, parts.getAdapter().getCount());
            parts.performItemClick(null, 1, 1);
        });
        finishNext(talk, EditUtteranceActivity.class, edit -> {
            ((EditText) edit.findViewById(R.id.utteranceEditText)).setText("all");
            edit.findViewById(R.id.sendButton).performClick();
        });
        // Words of a part are joined with no space and parts with one: "good"+"morning"+"、" gives
        // the first part, then a space and the edited "all".
        assertEquals("goodmorning、 all", UtteranceContainerObject.getText(talk.getUtteranceGroupArrayList().get(0)));
    }

    @Test
    public void readingsOfASpokenGroupHoldEachWordOnce() {
        UtteranceActivity talk = openTalk();
        // The stable part ending in a comma is accepted first, the rest with the final result.
        talk.resultCreated("r1", new HashMap<>());
        talk.resultUpdate("r1", new ArrayList<>(List.of("》今日:キョー|》は:ワ|》、|晴れ")), new HashMap<>());
        // The final result repeats the words already accepted from the stable part.
        talk.handleResultAccepted("r1", "今日:キョー|は:ワ|、|晴れ:ハレ", "", "", "", new HashMap<>());
        shadowOf(Looper.getMainLooper()).idle();
        SRLJSONArray readings = UtteranceContainerObject.getExtendResult(talk.getUtteranceGroupArrayList().get(0));
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < readings.length(); i++) {
            words.append(readings.getJSONObject(i).getString("writtenForm"));
        }
        // Each written form must appear once, so the repeated words of the final result are not
        // added again.
        assertEquals("今日は、晴れ", words.toString());
    }

    @Test
    public void partsListTakesTheTextSizeOfEachOpening() {
        UtteranceActivity talk = openTalk();
        typeUtterance(talk, "hello");
        // The parts screen gets its group through this static field, set before the screen is
        // built.
        UtteranceGroupActivity.itemList = talk.getUtteranceGroupArrayList().get(0);
        // Opens the screen once per size and finishes it before the next opening, so each opening
        // reads its own extra.
        for (float size : new float[]{24, 36}) {
            Intent intent = new Intent(talk, UtteranceGroupActivity.class).putExtra("text_size", size);
            UtteranceGroupActivity group = Robolectric.buildActivity(UtteranceGroupActivity.class, intent).setup().get();
            ListView parts = group.findViewById(R.id.utteranceListView);
            TextView part = parts.getAdapter().getView(0, null, parts).findViewById(R.id.utteranceTextView);
            // Text size is in pixels; dividing by the scaled density turns it back into the sp
            // value passed. For example at a scaled density of 1.5, 24 sp is 36 pixels and 36 /
            // 1.5 gives 24.
            assertEquals(size, part.getTextSize() / group.getResources().getDisplayMetrics().scaledDensity, 0.01);
            group.finish();
        }
    }

    @Test
    public void deleteAndClearRemoveRows() throws Exception {
        UtteranceActivity talk = openTalk();
        typeUtterance(talk, "one");
        typeUtterance(talk, "two");
        typeUtterance(talk, "three");
        assertEquals(3, rows(talk));

        // The item id is the string id the context menu's delete entry is matched by. The menu
        // info points at position 1, the second row "two".
        RoboMenuItem delete = new RoboMenuItem(R.string.context_delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 1, 1);
            }
        };
        talk.onContextItemSelected(delete);
        // Deletion waits for the confirm dialog; the positive button carries it out, and idling
        // lets the list refresh.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rows(talk));
        assertEquals("three", row(talk, 1).text);
        assertEquals(2, stored(talk).size());

        // Clearing also asks for confirmation, then removes every row from both the list and
        // storage.
        shadowOf(talk).clickMenuItem(R.id.action_utterance_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows(talk));
        assertEquals(0, stored(talk).size());
    }

    @Test
    public void handwrittenImageIsPosted() {
        UtteranceActivity talk = openTalk();
        talk.findViewById(R.id.handWritingImageButton).performClick();
        finishNext(talk, DrawActivity.class, draw -> {
            DrawView view = draw.findViewById(R.id.drawView);
            // One stroke: down at (40, 40), a move to (160, 60) and up there, with event times 0,
            // 10 and 20 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 40, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 160, 60, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 160, 60, 0));
            draw.onSendButtonClick(null);
        });
        assertEquals(1, rows(talk));
        assertEquals("image", row(talk, 0).phase);
        // The drawing is saved to a file named "image_" plus the row's utterance identifier, which
        // must not be empty.
        assertTrue(talk.getFileStreamPath("image_" + row(talk, 0).utteranceIdentifier).length() > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handwritingGridLinesAreFaint() {
        // setup() lays the view out, so its width and height are known before the bitmap is made.
        DrawView view = Robolectric.buildActivity(DrawActivity.class).setup().get().findViewById(R.id.drawView);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int line = bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 4);
        // The point at half the width and a quarter of the height is taken as lying on a grid
        // line. A red value above 200 but below 255 means the line is light yet not white.
        assertTrue(Color.red(line) > 200 && Color.red(line) < 255);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void peersHandwrittenLinesKeepTheirShorterLastLine() {
        UtteranceActivity talk = openTalk();
        // Three lines of 10 pixels cut from a 25-pixel high drawing: the last one is 5 high.
        Bitmap drawing = Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888);
        drawing.eraseColor(Color.BLACK);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        drawing.compress(Bitmap.CompressFormat.PNG, 100, png);
        SRLJSONObject image = new SRLJSONObject();
        image.put("phase", "image");
        image.put("uniqueIdentifier", "another-peer");
        image.put("utteranceIdentifier", "peer-image:0");
        // The PNG bytes are sent as the image, with a line height of 10 and type 0.
        image.put("image", png.toByteArray());
        image.put("type", 0);
        image.put("lineHeight", 10);
        image.put("endOfUtterance", true);
        talk.onReceiveCommand(image);
        Bitmap lines = android.graphics.BitmapFactory.decodeFile(talk.getFileStreamPath("image_peer-image:0").getPath());
        // Three lines of 40 pixels each set side by side give 3 × 40 = 120.
        assertEquals(120, lines.getWidth());
        // x 100 falls in the third line, which spans 80 to 119. y 2 lies within its 5-pixel
        // height, so the pixel keeps the drawing's black.
        assertEquals(Color.BLACK, lines.getPixel(100, 2));
    }

    @Test
    public void utteranceAPeerHoldsIsNotOpenedForEditing() {
        UtteranceActivity talk = openTalk();
        typeUtterance(talk, "busy");
        SRLJSONObject locked = new SRLJSONObject();
        locked.put("phase", "locked");
        locked.put("uniqueIdentifier", "another-peer");
        // The lock names the row just typed, held by another peer.
        locked.put("utteranceIdentifier", row(talk, 0).utteranceIdentifier);
        talk.onReceiveCommand(locked);
        // Clears the editor start left by typing, so the later check sees only what the click
        // started.
        shadowOf(talk).clearNextStartedActivities();

        ((ListView) talk.findViewById(R.id.utteranceListView)).performItemClick(null, 0, 0);
        // A locked row opens no editor and shows the locked message instead.
        assertNull(shadowOf(talk).getNextStartedActivity());
        assertEquals(talk.getString(R.string.message_utterance_locked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void reopenedTalkShowsTodaysRows() {
        UtteranceActivity talk = openTalk();
        typeUtterance(talk, "first");
        typeUtterance(talk, "second");
        // A second talk screen is built from scratch; it must load the stored rows of today in the
        // order they were typed.
        UtteranceActivity again = openTalk();
        assertEquals(2, rows(again));
        assertEquals("first", row(again, 0).text);
        assertEquals("second", row(again, 1).text);
    }

    @Test
    public void talkBeginningDeletesLogsOlderThanTheSettingKeeps() throws Exception {
        com.j256.ormlite.dao.Dao<UtteranceObject, Integer> dao = new RoomTalkDatabaseHelper(RuntimeEnvironment.getApplication()).getDao(UtteranceObject.class);
        UtteranceObject old = new UtteranceObject();
        old.text = "ten days ago";
        // The long literal keeps the day arithmetic in milliseconds as a long: 10 days is
        // 864,000,000 ms.
        old.timestamp = new java.util.Date(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
        UtteranceObject recent = new UtteranceObject();
        recent.text = "three days ago";
        recent.timestamp = new java.util.Date(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);
        dao.create(old);
        dao.create(recent);
        UDTPreferences.UDTPreferencesEditor editor = new UDTPreferences(RuntimeEnvironment.getApplication()).edit();
        // With mode 2 the test expects the ten-day-old row to be deleted and the three-day-old row
        // kept.
        editor.putInt("log_auto_deletion_mode", 2);
        editor.commit();

        // Only opening the talk triggers the deletion; the returned screen is not needed.
        openTalk();
        List<UtteranceObject> kept = dao.queryForAll();
        assertEquals(1, kept.size());
        assertEquals("three days ago", kept.get(0).text);
    }
}
