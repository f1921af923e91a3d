/*
 * Tests the rules the info dialogs follow, against the app started by InfoDialogRun: which dialog
 * class each entity domain gets, which controls given attributes show, and what service data the
 * controls send. Most tests first change an entity through putState, which waits until the app
 * holds the new state. They then open the dialog, work it with the base class's click and drag
 * helpers, and read calls and states back from the server through awaitCall and awaitState.
 * historyRequests and holds are local helpers for counting chart requests and comparing
 * attributes.
 */
package com.zenmedor.ariela.moreoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.colorpicker.ColorPickerView;
import com.zenmedor.host.ArielaHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Iterator;
import java.util.List;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * The rules the info dialogs rest on: which dialog a domain gets, which controls an entity's
 * attributes show, and the values the controls send.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogRulesTest extends InfoDialogRun {

    @Test
    public void eachDomainGetsItsDialog() {
        // Pairs of entity id and exact dialog class. The assertion compares classes, so a subclass
        // would fail. Several domains share GenericInfoDialog, and zone shares
        // DeviceTrackerInfoDialog.
        Object[][] expected = {
                {"media_player.roku", MediaPlayerInfoDialog.class},
                {"automation.lights_at_sunset", AutomationInfoDialog.class},
                {"alarm_control_panel.home", AlarmPanelInfoDialog.class},
                {"climate.living_room", ClimateInfoDialog.class},
                {"light.garden", LightInfoDialog.class},
                {"vacuum.robbie", VacuumInfoDialog.class},
                {"zone.work", DeviceTrackerInfoDialog.class},
                {"input_datetime.holiday_start", InputTimeInfoDialog.class},
                {"input_text.greeting", GenericInfoDialog.class},
                {"input_number.target_volume", GenericInfoDialog.class},
                {"group.living_room", GenericInfoDialog.class},
                {"cover.garage_door", GenericInfoDialog.class},
                {"lock.front_door", GenericInfoDialog.class},
                {"timer.laundry", GenericInfoDialog.class},
                {"sun.sun", GenericInfoDialog.class},
        };
        for (Object[] pair : expected) {
            Dialog dialog = open((String) pair[0]);
            assertEquals((String) pair[0], pair[1], dialog.getClass());
            // Dismissing keeps each pass separate, since open requires a newly shown dialog.
            dialog.dismiss();
        }
    }

    @Test
    public void lightControlsFollowSupportedFeatures() {
        // 43: brightness, colour temperature, no colour, no effect list
        Dialog kitchen = open("light.kitchen");
        assertTrue(kitchen.findViewById(R.id.brightness_slider).isShown());
        assertTrue(kitchen.findViewById(R.id.color_temp_slider).isShown());
        assertFalse(kitchen.findViewById(R.id.color_picker_view).isShown());
        assertFalse(kitchen.findViewById(R.id.effects_layout).isShown());
        kitchen.dismiss();

        // 1: brightness only
        Dialog garden = open("light.garden");
        assertTrue(garden.findViewById(R.id.brightness_slider).isShown());
        // For this light the whole colour-temperature layout is hidden, not only its slider.
        assertFalse(garden.findViewById(R.id.layout_color_temp).isShown());
        assertFalse(garden.findViewById(R.id.color_picker_view).isShown());
    }

    @Test
    public void colourPickedOnALightThatIsOffTurnsItOnFirst() throws Exception {
        // The light is switched off with its current attributes kept, so only the state changes.
        putState("light.living_room", "off", server.getState("light.living_room").getJSONObject("attributes"));
        Dialog dialog = open("light.living_room");
        ColorPickerView wheel = dialog.findViewById(R.id.color_picker_view);
        // A single point makes drag a tap inside the wheel, 30 % across and 30 % down.
        drag(wheel, wheel.getWidth() * 0.3f, wheel.getHeight() * 0.3f);
        // One pick gives two turn_on calls: the first, without a colour, turns the light on, and
        // the second carries a three-component rgb_color.
        JSONObject colour = awaitCall("light", "turn_on", 2);
        assertFalse(awaitCall("light", "turn_on", 1).has("rgb_color"));
        assertEquals(3, colour.getJSONArray("rgb_color").length());
        awaitState("light.living_room", s -> "on".equals(s.optString("state")));
    }

    @Test
    public void climateArcCountsTenthsAboveMinimumAndShowsListedModesOnly() throws Exception {
        JSONObject attributes = server.getState("climate.living_room").getJSONObject("attributes");
        // The range 10..30 °C in tenths is 200 steps, so 20.5 °C sits at (20.5 - 10) × 10 = 105.
        // Only off, heat_cool and dry are listed as modes.
        attributes.put("min_temp", 10).put("max_temp", 30).put("temperature", 20.5)
                .put("hvac_modes", new org.json.JSONArray().put("off").put("heat_cool").put("dry"));
        putState("climate.living_room", "heat_cool", attributes);
        Dialog dialog = open("climate.living_room");
        SeekArc arc = dialog.findViewById(R.id.seekArc);
        assertEquals(105, arc.getProgress());
        int[] shown = {R.id.btnOff, R.id.btnHeatCool, R.id.btnDry};
        int[] hidden = {R.id.btnAuto, R.id.btnHeat, R.id.btnCool, R.id.btnFanOnly};
        for (int id : shown) {
            assertTrue(dialog.findViewById(id).isShown());
        }
        for (int id : hidden) {
            assertFalse(dialog.findViewById(id).isShown());
        }

        // progress 50 of 200 on the 300° arc starting at 7 o'clock
        double angle = Math.toRadians(120 + 300.0 * 50 / 200);
        float r = arc.getWidth() * 0.4f;
        drag(arc, arc.getWidth() / 2f + (float) (r * Math.cos(angle)), arc.getHeight() / 2f + (float) (r * Math.sin(angle)));
        assertEquals("15.0", awaitCall("climate", "set_temperature", 1).getString("temperature"));
        // Dry is among the listed modes, so its button is shown and click's visibility check
        // passes.
        click(dialog, R.id.btnDry);
        awaitState("climate.living_room", s -> "dry".equals(s.optString("state")));
    }

    @Test
    public void mediaPlayerShowsOnlySupportedControlsAndSendsTheOppositeMute() throws Exception {
        String id = "media_player.roku";
        JSONObject attributes = server.getState(id).getJSONObject("attributes");
        // A supported_features value of 0 sets no bit, so each volume, source, sound-mode and
        // position control is expected to be hidden.
        putState(id, "idle", attributes.put("supported_features", 0));
        Dialog bare = open(id);
        for (int control : new int[]{R.id.muteBtn, R.id.volUpBtn, R.id.volDownBtn, R.id.tvVolumeView,
                R.id.ibSourceSelect, R.id.llSoundMode, R.id.llPositionLayout}) {
            assertFalse(bare.findViewById(control).isShown());
        }
        bare.dismiss();

        // 2048 + 8 + 4: source, mute, volume
        putState(id, "idle", attributes.put("supported_features", 2060).put("is_volume_muted", true)
                .put("volume_level", 0.5));
        Dialog dialog = open(id);
        assertTrue(dialog.findViewById(R.id.ibSourceSelect).isShown());
        assertFalse(dialog.findViewById(R.id.llSoundMode).isShown());
        // Volume 0.5 appears as 50 % only once the dialog has read it, so the text is polled for
        // up to 3 s.
        assertTrue(ArielaHost.idleUntil(() -> texts(dialog).contains("50 %"), 3000));
        // The mute button sends the negation of the current is_volume_muted. True gives false, and
        // once the server holds false, the second click sends true.
        click(dialog, R.id.muteBtn);
        assertFalse(awaitCall("media_player", "volume_mute", 1).getBoolean("is_volume_muted"));
        awaitState(id, s -> "false".equals(attr(s, "is_volume_muted")));
        click(dialog, R.id.muteBtn);
        assertTrue(awaitCall("media_player", "volume_mute", 2).getBoolean("is_volume_muted"));

        // an empty text to speak sends nothing
        click(dialog, R.id.ibTextToSpeech);
        AlertDialog tts = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming with no text closes the prompt. The 300 ms idle gives any call time to appear
        // before the count is taken.
        tts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ArielaHost.idle(300);
        assertFalse(tts.isShowing());
        assertEquals(0, server.countServiceCalls("tts", "google_say"));
    }

    @Test
    public void alarmWithoutCodeFormatHidesTheCodeAndOffersDisarmWhenNotDisarmed() throws Exception {
        JSONObject attributes = server.getState("alarm_control_panel.home").getJSONObject("attributes");
        // To holds, JSONObject.NULL reads as null, which also matches an absent key, so putState
        // can confirm the app's copy either way.
        attributes.put("code_format", JSONObject.NULL);
        // Triggered is not disarmed, so the disarm control is offered and the disarmed panel stays
        // hidden.
        putState("alarm_control_panel.home", "triggered", attributes);
        Dialog dialog = open("alarm_control_panel.home");
        assertFalse(dialog.findViewById(R.id.editPassword).isShown());
        assertFalse(dialog.findViewById(R.id.panelDisarmed).isShown());
        click(dialog, R.id.disarmBtn);
        // With no code field shown, disarm sends an empty code string.
        assertEquals("", awaitCall("alarm_control_panel", "alarm_disarm", 1).getString("code"));
        awaitState("alarm_control_panel.home", s -> "disarmed".equals(s.optString("state")));
    }

    @Test
    public void pickedTimeKeepsTheStoredDateAndIsPadded() throws Exception {
        String id = "input_datetime.holiday_start";
        // Month 3, day 9 and 06:05:00 match the state string set below.
        JSONObject attributes = server.getState(id).getJSONObject("attributes").put("has_time", true)
                .put("month", 3).put("day", 9).put("hour", 6).put("minute", 5).put("second", 0);
        putState(id, "2020-03-09 06:05:00", attributes);
        Dialog dialog = open(id);
        assertTrue(dialog.findViewById(R.id.chooseDateBtn).isShown());
        click(dialog, R.id.chooseTimeBtn);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 21:07 differs from the stored 06:05 in both fields. The minute 7 is sent zero-padded,
        // and the stored date is sent unchanged.
        time.updateTime(21, 7);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject sent = awaitCall("input_datetime", "set_datetime", 1);
        assertEquals("21:07:00", sent.getString("time"));
        assertEquals("2020-03-09", sent.getString("date"));
        awaitState(id, s -> "2020-03-09 21:07:00".equals(s.optString("state")));
    }

    @Test
    public void genericSwitchOnlyForOnOffStatesAndGroupsToggleThroughHomeassistant() throws Exception {
        Dialog motion = open("binary_sensor.hallway_motion");
        // A motion sensor's state is shown as text, with no switch.
        assertFalse(motion.findViewById(R.id.switchBtn).isShown());
        assertTrue(motion.findViewById(R.id.statusView).isShown());
        motion.dismiss();

        Dialog group = open("group.living_room");
        // The group is switched through the homeassistant domain using the group's own entity_id,
        // and the member light follows.
        click(group, R.id.switchBtn);
        assertEquals("group.living_room", awaitCall("homeassistant", "turn_off", 1).getString("entity_id"));
        awaitState("light.living_room", s -> "off".equals(s.optString("state")));
        awaitState("group.living_room", s -> "off".equals(s.optString("state")));
    }

    @Test
    public void genericListsAttributesButTheHiddenOnesAndChartsOnlyKnownUnits() {
        // Oscillating is listed, while the Supported features and Friendly name rows are left out.
        Dialog fan = open("fan.bedroom_fan");
        List<String> texts = texts(fan);
        assertTrue(texts.contains("Oscillating"));
        assertFalse(texts.contains("Supported features"));
        assertFalse(texts.contains("Friendly name"));
        fan.dismiss();

        open("sensor.monstera_conductivity").dismiss();
        open("sun.sun").dismiss();
        // After 500 ms neither the conductivity sensor nor the sun has asked for history. The
        // humidity sensor then asks exactly once.
        ArielaHost.idle(500);
        assertEquals(0, historyRequests());
        open("sensor.outside_humidity");
        assertTrue(ArielaHost.idleUntil(() -> historyRequests() == 1, 5000));
    }

    @Test
    public void openDialogClosesWhenTheConnectionDrops() {
        Dialog dialog = open("vacuum.robbie");
        // When the server drops its connections, the open dialog is expected to close within 5 s.
        server.dropConnections();
        assertTrue(ArielaHost.idleUntil(() -> !dialog.isShowing(), 5000));
    }

    @Test
    public void entityEditorCancelPostsNothing() {
        View row = findText(dashboard.getWindow().getDecorView(), "Coffee");
        // The text view carries no long-click listener, so the walk climbs parents to the first
        // view that has one.
        while (!row.hasOnLongClickListeners()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        assertTrue(ArielaHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof EntityEditorDialog, 5000));
        Dialog editor = ShadowDialog.getLatestDialog();
        click(editor, R.id.btnCancel);
        assertFalse(editor.isShowing());
        // Idling after cancel gives any late save time to reach the server before the requests are
        // checked.
        ArielaHost.idle(500);
        for (RecordedRequest request : server.getHttpRequests()) {
            assertFalse(request.getPath(), "POST".equals(request.getMethod())
                    && request.getPath().startsWith("/api/config/customize/"));
        }
    }

    /**
     * Counts recorded requests whose path starts with the history-period prefix, whatever their
     * query.
     */
    private int historyRequests() {
        int count = 0;
        for (RecordedRequest request : server.getHttpRequests()) {
            if (request.getPath().startsWith("/api/history/period/")) {
                count++;
            }
        }
        return count;
    }

    /** Sets the state at the server and waits until the app holds it. */
    private void putState(String id, String state, JSONObject attributes) throws Exception {
        // The expected attributes are read back from the server instead of taken from the
        // argument, so they are what the server holds. The wait needs the entity, its state and
        // every expected attribute to match within 5 s.
        server.setState(id, state, attributes);
        JSONObject expected = server.getState(id).getJSONObject("attributes");
        assertTrue(ArielaHost.idleUntil(() -> entity(id) != null && state.equals(entity(id).getCurrentState())
                && holds(entity(id).attributes.toString(), expected), 5000));
    }

    /**
     * Returns true when each key of part has the same string form in whole. String.valueOf makes
     * 20.5 and "20.5" equal, and a missing key reads as "null", matching JSONObject.NULL.
     * Unparseable input returns false, so the caller's wait keeps polling.
     */
    private static boolean holds(String whole, JSONObject part) {
        try {
            JSONObject object = new JSONObject(whole);
            for (Iterator<String> it = part.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!String.valueOf(part.get(key)).equals(String.valueOf(object.opt(key)))) {
                    return false;
                }
            }
            return true;
        } catch (org.json.JSONException e) {
            return false;
        }
    }
}
