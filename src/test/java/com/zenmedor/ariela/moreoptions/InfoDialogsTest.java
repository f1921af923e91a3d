/*
 * Works each kind of more-info dialog the way a user does, then checks both the service calls that
 * reach the server and the state the server and app end up holding. Each test opens a dialog
 * through InfoDialogRun.open or a dashboard row and touches its controls with drag-based helpers.
 * It then waits with awaitCall for the n-th call's service data and with awaitState for the
 * resulting state. Local helpers turn slider or arc progress into touch coordinates, pick spinner
 * items, fill the text-to-speech prompt and read map views.
 */
package com.zenmedor.ariela.moreoptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.SeekBar;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.zenmedor.ariela.BaseFragmentActivity;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.CoolSpinner;
import com.zenmedor.ariela.common.SeekArc;
import com.zenmedor.ariela.common.colorpicker.ColorPickerView;
import com.zenmedor.ariela.fragments.CameraStreamingFragment;
import com.zenmedor.host.ArielaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * Each more-info dialog opened as the cards and rows open it, its controls worked as a user works
 * them, and the server stand-in's state changing accordingly.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoDialogsTest extends InfoDialogRun {

    @Test
    public void lightDialogSendsBrightnessColourTemperatureEffectColourAndOnOff() throws Exception {
        Dialog dialog = open("light.living_room");
        assertTrue(dialog instanceof LightInfoDialog);

        SeekBar brightness = dialog.findViewById(R.id.brightness_slider);
        // The example light starts at brightness 180, and slide drags toward 60. The first turn_on
        // must carry whatever progress the slider settled on, which must be within 1 of 60.
        assertEquals(180, brightness.getProgress());
        slide(brightness, 60);
        assertEquals(brightness.getProgress(), awaitCall("light", "turn_on", 1).getInt("brightness"));
        // The wait is for any brightness other than 180, and the value the server ends with must
        // equal the slider's progress as text.
        assertEquals(String.valueOf(brightness.getProgress()), attr(awaitState("light.living_room",
                s -> !"180".equals(attr(s, "brightness"))), "brightness"));
        assertEquals(60, brightness.getProgress(), 1);

        // mireds 153..500 on a slider from 0: 250 mireds sit at 97
        SeekBar colourTemp = dialog.findViewById(R.id.color_temp_slider);
        // The target progress is 250 - 153 = 97. The sent color_temp is progress plus 153 and is
        // expected within 1 of 250.
        slide(colourTemp, 250 - 153);
        int mireds = awaitCall("light", "turn_on", 2).getInt("color_temp");
        assertEquals(colourTemp.getProgress() + 153, mireds);
        assertEquals(250, mireds, 1);
        awaitState("light.living_room", s -> attr(s, "color_temp").equals(String.valueOf(mireds)));

        CoolSpinner effects = dialog.findViewById(R.id.spEffectsList);
        // Item 1 of the effects list sends effect random, as the third turn_on.
        pick(effects, 1);
        assertEquals("random", awaitCall("light", "turn_on", 3).getString("effect"));

        ColorPickerView wheel = dialog.findViewById(R.id.color_picker_view);
        int[] picked = new int[1];
        // The listener records the colour the wheel reports, so the sent rgb_color can be compared
        // with its red, green and blue parts.
        wheel.addOnColorChangedListener(colour -> picked[0] = colour);
        // A single-point drag at 80 % across and mid-height taps the wheel.
        drag(wheel, wheel.getWidth() * 0.8f, wheel.getHeight() * 0.5f);
        JSONArray rgb = awaitCall("light", "turn_on", 4).getJSONArray("rgb_color");
        assertEquals(Color.red(picked[0]) + "," + Color.green(picked[0]) + "," + Color.blue(picked[0]), rgb.join(","));
        // rgb.toString() gives the array's JSON text, the same form attr yields for the server's
        // rgb_color.
        awaitState("light.living_room", s -> attr(s, "rgb_color").equals(rgb.toString()));

        // The switch turns the light off, and the switch must then show unchecked within 3 s.
        click(dialog, R.id.switchBtn);
        awaitState("light.living_room", s -> "off".equals(s.optString("state")));
        assertTrue(ArielaHost.idleUntil(() -> !((Checkable) dialog.findViewById(R.id.switchBtn)).isChecked(), 3000));
    }

    @Test
    public void climateDialogSetsTargetOnTheArcAndHvacMode() throws Exception {
        Dialog dialog = open("climate.living_room");
        assertTrue(dialog instanceof ClimateInfoDialog);
        SeekArc arc = dialog.findViewById(R.id.seekArc);
        // 7..35 °C in tenths: 21.5 °C is 145 of 280
        assertEquals(145, arc.getProgress());

        // Progress 170 is 7 + 170 / 10 = 24.0 °C, sent as the string 24.0 and then shown in the
        // dialog.
        touchArc(arc, 170);
        assertEquals("24.0", awaitCall("climate", "set_temperature", 1).getString("temperature"));
        awaitState("climate.living_room", s -> s.optJSONObject("attributes").optDouble("temperature") == 24.0);
        assertTrue(ArielaHost.idleUntil(() -> texts(dialog).contains("24.0"), 3000));

        // btnCool sends set_hvac_mode cool, and the state becomes cool.
        click(dialog, R.id.btnCool);
        assertEquals("cool", awaitCall("climate", "set_hvac_mode", 1).getString("hvac_mode"));
        awaitState("climate.living_room", s -> "cool".equals(s.optString("state")));
    }

    @Test
    public void mediaPlayerDialogControlsPlaybackVolumeSourceAndSoundMode() throws Exception {
        String id = "media_player.living_room_tv";
        // the example player lists sources but lacks the select-source bit (2048)
        JSONObject attributes = server.getState(id).getJSONObject("attributes");
        // OR-ing 2048 into the current supported_features keeps the other bits. The app must see
        // the bit before the dialog opens, since the source button is clicked later.
        server.setState(id, "playing", attributes.put("supported_features", attributes.getInt("supported_features") | 2048));
        assertTrue(ArielaHost.idleUntil(() -> (entity(id).attributes.getInt("supported_features") & 2048) != 0, 5000));
        Dialog dialog = open(id);
        assertTrue(dialog instanceof MediaPlayerInfoDialog);

        click(dialog, R.id.prevBtn);
        awaitCall("media_player", "media_previous_track", 1);
        click(dialog, R.id.nextBtn);
        awaitCall("media_player", "media_next_track", 1);
        // Play on a playing player pauses it.
        click(dialog, R.id.playBtn);
        awaitState(id, s -> "paused".equals(s.optString("state")));

        click(dialog, R.id.volUpBtn);
        // Volume up raises 0.35 to 0.36, shown as 36 %, as the first volume_set. Volume down is
        // the second volume_set, back to 0.35.
        assertEquals(0.36, awaitState(id, s -> !"0.35".equals(attr(s, "volume_level")))
                .getJSONObject("attributes").getDouble("volume_level"), 0.001);
        assertTrue(ArielaHost.idleUntil(() -> texts(dialog).contains("36 %"), 3000));
        click(dialog, R.id.volDownBtn);
        assertEquals(0.35, awaitCall("media_player", "volume_set", 2).getDouble("volume_level"), 0.001);

        click(dialog, R.id.muteBtn);
        awaitState(id, s -> "true".equals(attr(s, "is_volume_muted")));

        click(dialog, R.id.ibSourceSelect);
        AlertDialog sources = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the source list is HDMI 1. Item 1 of the sound-mode list below is Movie, and
        // that list must be a new alert dialog, not the source list.
        shadowOf(sources).clickOnItem(1);
        awaitState(id, s -> "HDMI 1".equals(attr(s, "source")));

        click(dialog, R.id.llSoundMode);
        AlertDialog modes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(modes != sources);
        shadowOf(modes).clickOnItem(1);
        awaitState(id, s -> "Movie".equals(attr(s, "sound_mode")));
    }

    @Test
    public void mediaPlayerTextToSpeechFallsBackToBaiduWhenGoogleFails() throws Exception {
        Dialog dialog = open("media_player.living_room_tv");
        // While google_say is available, the message and the player's id go to it. After 300 ms,
        // no baidu_say call has been made.
        speak(dialog, "Dinner is ready");
        JSONObject google = awaitCall("tts", "google_say", 1);
        assertEquals("Dinner is ready", google.getString("message"));
        assertEquals("media_player.living_room_tv", google.getString("entity_id"));
        ArielaHost.idle(300);
        assertEquals(0, server.countServiceCalls("tts", "baidu_say"));

        // With google_say removed and baidu_say added, the same text is still tried on google_say
        // first and then sent to baidu_say.
        server.removeService("tts", "google_say");
        server.addService("tts", "baidu_say");
        speak(dialog, "Goodnight");
        assertEquals("Goodnight", awaitCall("tts", "google_say", 2).getString("message"));
        assertEquals("Goodnight", awaitCall("tts", "baidu_say", 1).getString("message"));
    }

    @Test
    public void alarmPanelDialogArmsAndDisarmsWithTheCode() throws Exception {
        // The server's alarm code is 4321. Each action re-enters it, because the field is emptied
        // after a send.
        server.setAlarmCode("4321");
        Dialog dialog = open("alarm_control_panel.home");
        assertTrue(dialog instanceof AlarmPanelInfoDialog);
        EditText code = dialog.findViewById(R.id.editPassword);

        code.setText("4321");
        click(dialog, R.id.armAwayBtn);
        assertEquals("4321", awaitCall("alarm_control_panel", "alarm_arm_away", 1).getString("code"));
        assertEquals("", code.getText().toString());
        awaitState("alarm_control_panel.home", s -> "armed_away".equals(s.optString("state")));
        // After arming, the disarm button appears. After disarming, the arm-home button appears.
        assertTrue(ArielaHost.idleUntil(() -> dialog.findViewById(R.id.disarmBtn).isShown(), 3000));

        code.setText("4321");
        click(dialog, R.id.disarmBtn);
        awaitState("alarm_control_panel.home", s -> "disarmed".equals(s.optString("state")));
        assertTrue(ArielaHost.idleUntil(() -> dialog.findViewById(R.id.armHomeBtn).isShown(), 3000));

        code.setText("4321");
        click(dialog, R.id.armHomeBtn);
        awaitState("alarm_control_panel.home", s -> "armed_home".equals(s.optString("state")));
    }

    @Test
    public void vacuumDialogRunsEveryCommandAndSetsFanSpeed() throws Exception {
        Dialog dialog = open("vacuum.robbie");
        assertTrue(dialog instanceof VacuumInfoDialog);
        String id = "vacuum.robbie";
        // buttons and states are paired by index, so each click waits for its own state: start
        // gives cleaning, pause paused, stop idle, home returning, and clean cleaning again.
        int[] buttons = {R.id.vacuum_start, R.id.vacuum_pause, R.id.vacuum_stop, R.id.vacuum_home,
                R.id.vacuum_clean};
        String[] states = {"cleaning", "paused", "idle", "returning", "cleaning"};
        for (int i = 0; i < buttons.length; i++) {
            click(dialog, buttons[i]);
            String state = states[i];
            awaitState(id, s -> state.equals(s.optString("state")));
        }
        click(dialog, R.id.vacuum_location);
        awaitCall("vacuum", "locate", 1);

        // Item 3 of the operation spinner sends fan_speed Turbo.
        pick(dialog.findViewById(R.id.operationSpinner), 3);
        assertEquals("Turbo", awaitCall("vacuum", "set_fan_speed", 1).getString("fan_speed"));
        awaitState(id, s -> "Turbo".equals(attr(s, "fan_speed")));
    }

    @Test
    public void automationDialogTriggers() throws Exception {
        // The trigger is detected as a change of last_triggered from the value read before the
        // dialog opened.
        String before = attr(server.getState("automation.lights_at_sunset"), "last_triggered");
        Dialog dialog = open("automation.lights_at_sunset");
        assertTrue(dialog instanceof AutomationInfoDialog);
        click(dialog, R.id.triggerBtn);
        awaitCall("automation", "trigger", 1);
        awaitState("automation.lights_at_sunset", s -> !before.equals(attr(s, "last_triggered")));
    }

    @Test
    public void inputDatetimeDialogSetsTimeAndDateFromThePickers() throws Exception {
        Dialog dialog = open("input_datetime.wake_up");
        assertTrue(dialog instanceof InputTimeInfoDialog);
        // wake_up has only a time: the date button is hidden, and the sent data has no date key.
        assertFalse(dialog.findViewById(R.id.chooseDateBtn).isShown());
        click(dialog, R.id.chooseTimeBtn);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:05 is sent zero-padded as 07:05:00.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject sent = awaitCall("input_datetime", "set_datetime", 1);
        assertEquals("07:05:00", sent.getString("time"));
        assertFalse(sent.has("date"));
        awaitState("input_datetime.wake_up", s -> "07:05:00".equals(s.optString("state")));
        dialog.dismiss();

        Dialog holiday = open("input_datetime.holiday_start");
        // holiday_start shows no time button here, only the date button.
        assertFalse(holiday.findViewById(R.id.chooseTimeBtn).isShown());
        click(holiday, R.id.chooseDateBtn);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so updateDate(2021, 0, 9) is sent as 2021-01-09. This is
        // the second set_datetime call in the test.
        assertEquals(6, date.getDatePicker().getMonth());
        date.updateDate(2021, 0, 9);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("2021-01-09", awaitCall("input_datetime", "set_datetime", 2).getString("date"));
        awaitState("input_datetime.holiday_start", s -> "2021-01-09".equals(s.optString("state")));
    }

    @Test
    public void deviceTrackerPersonAndZoneDialogsShowPositionAndZone() throws Exception {
        // A device tracker and a person both open DeviceTrackerInfoDialog and show Home. Both
        // place the first marker and the camera centre at the same coordinates.
        for (String id : new String[]{"device_tracker.anna_phone", "person.anna"}) {
            Dialog dialog = open(id);
            assertTrue(dialog instanceof DeviceTrackerInfoDialog);
            assertTrue(texts(dialog).contains("Home"));
            GoogleMap map = mapOf(dialog);
            assertTrue(ArielaHost.idleUntil(() -> !map.getMarkers().isEmpty(), 5000));
            assertLatLng(52.37312, 4.89218, map.getMarkers().get(0).getPosition());
            assertLatLng(52.37312, 4.89218, map.getLastCameraUpdate().getBounds().getCenter());
            dialog.dismiss();
        }

        Dialog zone = open("zone.home");
        GoogleMap map = mapOf(zone);
        // A zone's map gets a circle of radius 100 as well as a marker.
        assertTrue(ArielaHost.idleUntil(() -> !map.getCircles().isEmpty() && !map.getMarkers().isEmpty(), 5000));
        Circle circle = map.getCircles().get(0);
        assertEquals(100, circle.getRadius(), 0.001);
        assertLatLng(52.3731, 4.8922, circle.getCenter());
    }

    @Test
    public void genericDialogShowsAttributesAndHistoryChart() throws Exception {
        // Two state changes before opening give the history chart data to draw.
        server.setState("sensor.outside_temperature", "15.5");
        server.setState("sensor.outside_temperature", "16");
        assertTrue(ArielaHost.idleUntil(() -> "16".equals(entity("sensor.outside_temperature").getCurrentState()), 5000));
        Dialog dialog = open("sensor.outside_temperature");
        assertEquals(GenericInfoDialog.class, dialog.getClass());
        // The state is shown with its unit, as 16 °C.
        assertTrue(texts(dialog).contains("16 °C"));

        LineChart chart = dialog.findViewById(R.id.chartView);
        assertTrue(ArielaHost.idleUntil(() -> chart.getData() != null, 5000));
        assertTrue(chart.isShown());
        // the state before the period, the two changes, and the last repeated
        assertEquals(4, chart.getData().getEntryCount());
        assertEquals(16f, chart.getData().getDataSetByIndex(0).getYMax(), 0.001);
        // The history request must name this entity in its filter_entity_id query.
        boolean asked = false;
        for (RecordedRequest request : server.getHttpRequests()) {
            asked |= request.getPath().startsWith("/api/history/period/")
                    && request.getPath().endsWith("filter_entity_id=sensor.outside_temperature");
        }
        assertTrue(asked);
    }

    @Test
    public void genericDialogSwitchesAndSetsFanSpeed() throws Exception {
        // the row's tap, as a person opens it
        View row = findText(dashboard.getWindow().getDecorView(), "Coffee");
        // Climbs from the Coffee text to the first ancestor with a click listener.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        ArielaHost.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(GenericInfoDialog.class, dialog.getClass());
        // The coffee maker's switch turns it on.
        click(dialog, R.id.switchBtn);
        awaitState("switch.coffee_maker", s -> "on".equals(s.optString("state")));
        dialog.dismiss();

        Dialog fan = open("fan.bedroom_fan");
        // Item 3 of the fan's spinner sends speed high.
        pick(fan.findViewById(R.id.operationSpinner), 3);
        assertEquals("high", awaitCall("fan", "set_speed", 1).getString("speed"));
        awaitState("fan.bedroom_fan", s -> "high".equals(attr(s, "speed")));
    }

    @Test
    public void genericDialogShowsWeatherForecast() {
        Dialog dialog = open("weather.home");
        java.util.List<String> texts = texts(dialog);
        // The forecast label must not be the first text. The two texts after it are the first
        // day's date and temperature, in collect's order.
        int forecast = texts.indexOf(dashboard.getString(R.string.forecast_text));
        assertTrue(texts.toString(), forecast > 0);
        assertEquals("Wed, May 20", texts.get(forecast + 1));
        assertEquals("17.1°C", texts.get(forecast + 2));
    }

    @Test
    public void cameraOpensTheStreamingScreenInsteadOfADialog() throws Exception {
        // A camera starts an activity instead of showing a dialog, so the latest dialog must be
        // unchanged.
        Dialog before = ShadowDialog.getLatestDialog();
        AbstractInfoDialog.showInfoDialog(entity("camera.front_door"), dashboard);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        Intent intent = shadowOf(dashboard).peekNextStartedActivity();
        // The intent carries fragment id 9 and the entity id. Following it must give a
        // BaseFragmentActivity holding a fragment tagged with CameraStreamingFragment's simple
        // class name.
        assertEquals(9, intent.getIntExtra("extra_fragment_id", 0));
        assertEquals("camera.front_door", intent.getStringExtra("extra_entity_id"));
        BaseFragmentActivity screen = (BaseFragmentActivity) ArielaHost.follow(dashboard);
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag(CameraStreamingFragment.class.getSimpleName()));
    }

    @Test
    public void entityEditorReadsAndSavesNameIconAndPicture() throws Exception {
        View row = findText(dashboard.getWindow().getDecorView(), "Coffee");
        while (!row.hasOnLongClickListeners()) {
            row = (View) row.getParent();
        }
        row.performLongClick();
        assertTrue(ArielaHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof EntityEditorDialog, 5000));
        Dialog editor = ShadowDialog.getLatestDialog();
        EditText title = editor.findViewById(R.id.editTitle);
        EditText icon = editor.findViewById(R.id.editIcon);
        // The editor opens with the entity's current icon, which starts with mdi:coffee.
        assertTrue(icon.getText().toString().startsWith("mdi:coffee"));

        title.setText("Espresso");
        icon.setText("mdi:kettle");
        ((EditText) editor.findViewById(R.id.editPicture)).setText("/local/coffee.png");
        // Save closes the editor at once, but the server's customize entry appears later, so it is
        // waited for.
        click(editor, R.id.btnSave);
        assertFalse(editor.isShowing());
        assertTrue(ArielaHost.idleUntil(() -> server.getCustomize("switch.coffee_maker") != null, 5000));
        // what the server sent (local, global) goes back without those two
        RecordedRequest post = null;
        // The loop keeps the last matching POST to this entity's customize path.
        for (RecordedRequest request : server.getHttpRequests()) {
            boolean customize = "POST".equals(request.getMethod())
                    && "/api/config/customize/config/switch.coffee_maker".equals(request.getPath());
            post = customize ? request : post;
        }
        JSONObject body = new JSONObject(post.getBody().readUtf8());
        assertFalse(body.has("local") || body.has("global"));
        // The POST carries the configured token as a Bearer header.
        assertEquals("Bearer " + ArielaHost.TOKEN, post.getHeader("Authorization"));
        JSONObject saved = server.getCustomize("switch.coffee_maker");
        assertEquals("Espresso", saved.getString("friendly_name"));
        assertEquals("mdi:kettle", saved.getString("icon"));
        assertEquals("/local/coffee.png", saved.getString("entity_picture"));
        // The app then shows the new friendly name and holds the new entity_picture attribute.
        assertTrue(ArielaHost.idleUntil(() -> "Espresso".equals(entity("switch.coffee_maker").getFriendlyName()), 5000));
        assertEquals("/local/coffee.png", entity("switch.coffee_maker").attributes.getString("entity_picture"));
    }

    /**
     * Drags from the current progress, through the midpoint, to the target. From 180 to 60 the
     * points sit at progress 180, 120 and 60. progress is a target value, not an offset.
     */
    private void slide(SeekBar bar, int progress) {
        float y = bar.getHeight() / 2f;
        drag(bar, xOf(bar, bar.getProgress()), y, xOf(bar, (bar.getProgress() + progress) / 2), y, xOf(bar, progress), y);
    }

    /**
     * Maps progress into the padded track: left padding plus progress / max of the track width.
     * For example, a 400 px track with max 200 puts progress 50 at left padding + 100.
     */
    private static float xOf(SeekBar bar, int progress) {
        int width = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        return bar.getPaddingLeft() + width * (float) progress / bar.getMax();
    }

    /** A touch on the arc where the given progress sits (default arc: starts at 7 o'clock, 300°). */
    private static void touchArc(SeekArc arc, int progress) {
        // The 280 divisor fixes the arc at 280 steps, the 7..35 °C range in tenths. Progress 170
        // gives 120 + 182.14 = 302.14°, clockwise from 3 o'clock, at 40 % of the smaller side from
        // the centre.
        double angle = Math.toRadians(120 + 300.0 * progress / 280);
        float r = Math.min(arc.getWidth(), arc.getHeight()) * 0.4f;
        drag(arc, arc.getWidth() / 2f + (float) (r * Math.cos(angle)), arc.getHeight() / 2f + (float) (r * Math.sin(angle)));
    }

    /** Touches the spinner and picks the item from its list. */
    private static void pick(CoolSpinner spinner, int position) {
        // The idle before the touch lets the spinner settle. After the touch at its centre,
        // setSelection makes the pick, and the 100 ms idle lets the resulting call go out.
        ArielaHost.idle(50);
        drag(spinner, spinner.getWidth() / 2f, spinner.getHeight() / 2f);
        spinner.setSelection(position);
        ArielaHost.idle(100);
    }

    private static void speak(Dialog dialog, String message) {
        click(dialog, R.id.ibTextToSpeech);
        // The prompt's custom view is used as the EditText that holds the message.
        AlertDialog tts = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(tts).getView()).setText(message);
        tts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static GoogleMap mapOf(Dialog dialog) {
        MapView view = dialog.findViewById(R.id.map);
        // The map may not be ready when the dialog shows, so it is polled for up to 3 s.
        assertTrue(ArielaHost.idleUntil(() -> view.getMap() != null, 3000));
        return view.getMap();
    }

    private static void assertLatLng(double lat, double lng, LatLng actual) {
        // Both coordinates are compared with a 1e-4 tolerance.
        assertNotNull(actual);
        assertEquals(lat, actual.latitude, 1e-4);
        assertEquals(lng, actual.longitude, 1e-4);
    }
}
