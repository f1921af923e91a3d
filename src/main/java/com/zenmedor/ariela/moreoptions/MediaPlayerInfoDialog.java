/*
 * Shows a media player entity in a dialog and turns taps into media_player service requests sent
 * through mServiceClient. The constructor looks up the views, attaches click handlers and then
 * calls updateView once. updateView fills text, seek bar, volume readout and artwork from
 * mEntity.attributes, and shows or hides controls by testing bits of supported_features. The click
 * handlers read mEntity.attributes when tapped, not when wired, so each command is computed from
 * whatever mEntity holds at that moment. The source and sound-mode pickers are kept in fields so
 * onDialogDismissed can close them, and the text-to-speech prompt sends google_say, retrying with
 * baidu_say if that call fails.
 */
package com.zenmedor.ariela.moreoptions;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;

import java.util.List;

public class MediaPlayerInfoDialog extends AbstractInfoDialog {

    private static final String TAG = Utils.makeTAG(MediaPlayerInfoDialog.class);

    /**
     * Bit masks tested against the supported_features integer. For example, supported_features
     * 2060 (2048 + 8 + 4) shows source select, mute and volume controls but hides sound mode.
     */
    private static final int SUPPORT_SELECT_SOURCE = 2048;
    private static final int SUPPORT_SELECT_SOUND_MODE = 65536;
    private static final int SUPPORT_VOLUME_SET = 4;
    private static final int SUPPORT_VOLUME_MUTE = 8;

    private final ImageButton mVolumeDownBtn;
    private final ImageButton mVolumeUpBtn;
    private final TextView mVolumeView;

    private final ImageButton mPlayPauseBtn;

    private final TextView mMediaPosition;
    private final TextView mMediaDuration;
    private final SeekBar mMediaSeekBar;
    private final LinearLayout mPositionLayout;
    private final TextView mArtistView;
    private final TextView mNameTextView;
    private final ImageView mEntityLogo;
    private final ImageView mBlurredBackground;
    private final ImageView mAlbumArtView;
    private final TextView mEntityStateView;
    private final TextView mSongNameView;


    private final ImageButton mMuteBtn;
    /**
     * Kept as fields, unlike the previous and next buttons, because updateView toggles their
     * visibility on every refresh.
     */
    private final ImageView ibSourceSelect;
    private final ImageView ibSoundMode;
    /**
     * Held only so onDialogDismissed can close a picker that is still open when this dialog goes
     * away.
     */
    private AlertDialog mSourceDialog;
    private AlertDialog mSoundModeDialog;

    public MediaPlayerInfoDialog(Context context, Entity entity) {
        super(context, entity);

        mVolumeDownBtn = findViewById(R.id.volDownBtn);
        mVolumeUpBtn = findViewById(R.id.volUpBtn);
        mVolumeView = findViewById(R.id.tvVolumeView);

        // Previous and next are locals because only their click listeners need them.
        ImageButton mPreviousBtn = findViewById(R.id.prevBtn);
        mPlayPauseBtn = findViewById(R.id.playBtn);
        ImageButton mNextBtn = findViewById(R.id.nextBtn);
        mMediaPosition = findViewById(R.id.tvMediaPosition);
        mMediaDuration = findViewById(R.id.tvMediaDuration);
        mMediaSeekBar = findViewById(R.id.mediaSeekBar);
        mPositionLayout = findViewById(R.id.llPositionLayout);
        mArtistView = findViewById(R.id.artistView);
        mNameTextView = findViewById(R.id.entityNameView);
        mEntityLogo = findViewById(R.id.itemLogo);
        mBlurredBackground = findViewById(R.id.backgroundImage);
        mAlbumArtView = findViewById(R.id.mainAlbumArtView);
        mEntityStateView = findViewById(R.id.entityStateView);
        mSongNameView = findViewById(R.id.songNameView);

        // Each transport button sends a bare request carrying only the entity id, and passes a
        // null listener, so the result is ignored. The null checks let a layout leave a button
        // out.
        if (mPlayPauseBtn != null)
            mPlayPauseBtn.setOnClickListener(v -> mServiceClient.send(new ServiceRequest(DOMAIN_MP, MP_SERVICE_PLAY_PAUSE, entity.id), null));

        if (mPreviousBtn != null)
            mPreviousBtn.setOnClickListener(v -> mServiceClient.send(new ServiceRequest(DOMAIN_MP, MP_SERVICE_PREV_TRACK, entity.id), null));

        if (mNextBtn != null)
            mNextBtn.setOnClickListener(v -> mServiceClient.send(new ServiceRequest(DOMAIN_MP, MP_SERVICE_NEXT_TRACK, entity.id), null));

        ImageView ibTextToSpeech = findViewById(R.id.ibTextToSpeech);
        if (ibTextToSpeech != null)
            ibTextToSpeech.setOnClickListener(v -> showTTSDialog());

        ibSourceSelect = findViewById(R.id.ibSourceSelect);
        if (ibSourceSelect != null)
            ibSourceSelect.setOnClickListener(v -> showSourceSelectionDialog());

        ibSoundMode = findViewById(R.id.llSoundMode);
        if (ibSoundMode != null)
            ibSoundMode.setOnClickListener(v -> showSoundModeDialog());

        mMuteBtn = findViewById(R.id.muteBtn);
        if (mMuteBtn != null) {
            mMuteBtn.setOnClickListener(v -> {
                // Toggles mute from the current attribute: a missing or unreadable is_volume_muted
                // counts as not muted, so the first tap sends mute=true. If the attribute is true,
                // the request sends false.
                boolean isMuted = false;
                try {
                    if (mEntity.attributes.has("is_volume_muted"))
                        isMuted = mEntity.attributes.getBool("is_volume_muted");
                } catch ( Exception e) {
                    Log.e(TAG, "updateViews: exception = " + e.toString());
                }
                mServiceClient.send(new PlayerMuteRequest(mEntity.id, !isMuted), null);

                // Vibrates after the request is queued, whatever the outcome.
                Utils.vibrateUI(mContext);
            });
        }

        if (mVolumeDownBtn != null)
            mVolumeDownBtn.setOnClickListener(v -> {
                // volume_level is a 0 to 1 fraction, so the step is done in percent and converted
                // back. For example, 0.35 becomes 35, then 34, and 0.34 is sent. A missing or
                // unreadable level counts as 0.
                float currentVolume = 0;
                try {
                    if (mEntity.attributes.has("volume_level"))
                        currentVolume = mEntity.attributes.getFloat("volume_level");
                } catch (Exception e) {
                    Log.e(TAG, "updateView(): failed to retrieve volume. Exception = " + e.toString());
                }
                currentVolume *= 100;
                // At 0 % nothing is sent, so repeated taps at the floor produce no requests.
                // Math.max keeps fractional levels such as 0.5 % from going negative.
                if (currentVolume > 0f)
                    mServiceClient.send(new PlayerVolumeRequest(mEntity.id, Math.max(currentVolume - 1, 0f) / 100), null);

                Utils.vibrateUI(mContext);
            });

        if (mVolumeUpBtn != null)
            mVolumeUpBtn.setOnClickListener(v -> {
                // Same step in the other direction: 0.99 becomes 99, then 100, and 1.0 is sent. A
                // missing level counts as 0, so the first tap sends 0.01.
                float currentVolume = 0;
                try {
                    if (mEntity.attributes.has("volume_level"))
                        currentVolume = mEntity.attributes.getFloat("volume_level");
                } catch (Exception e) {
                    Log.e(TAG, "updateView(): failed to retrieve volume. Exception = " + e.toString());
                }
                currentVolume *= 100;
                // At 100 % or above no request is sent. Math.min caps fractional values such as
                // 99.5 % at 100.
                if (currentVolume < 100f)
                    mServiceClient.send(new PlayerVolumeRequest(mEntity.id, Math.min(currentVolume + 1, 100f) / 100), null);

                Utils.vibrateUI(mContext);
            });

        updateView();
    }

    @Override
    protected void onDialogDismissed() {
        // Each picker is dismissed and cleared only if it is still showing. One that is already
        // closed keeps its reference until the next show replaces it.
        if (mSourceDialog != null && mSourceDialog.isShowing()) {
            mSourceDialog.dismiss();
            mSourceDialog = null;
        }

        if (mSoundModeDialog != null && mSoundModeDialog.isShowing()) {
            mSoundModeDialog.dismiss();
            mSoundModeDialog = null;
        }
    }

    @Override
    protected void updateView() {

        // The second line shows app_name when the player reports one, otherwise the raw state
        // string.
        mNameTextView.setText(mEntity.getFriendlyName());
        if (mEntity.attributes.has("app_name"))
            mEntityStateView.setText(mEntity.attributes.getString("app_name"));
        else
            mEntityStateView.setText(mEntity.getCurrentState());


        String mediaTitle = "";
        if (mEntity.attributes.has("media_title"))
            mediaTitle = mEntity.attributes.getString("media_title");

        mSongNameView.setText(mediaTitle);
        Utils.validateTextViewScroll(mSongNameView);

        // Falls back to the album name when no artist is reported, and stays empty if neither
        // exists.
        String artistName = "";
        if (mEntity.attributes.has("media_artist"))
            artistName = (String) mEntity.attributes.get("media_artist");
        else if (mEntity.attributes.has("media_album_name"))
            artistName = (String) mEntity.attributes.get("media_album_name");

        mArtistView.setText(artistName);

        /* Check if media player support position updates */
        if (mEntity.attributes.has("media_duration") && mEntity.attributes.has("media_position")) {
            // The position row appears only when both attributes exist. Values are seconds and are
            // truncated for the seek bar. For example, duration 215.7 and position 63.2 give max
            // 215, progress 63, and text formatted from 215 and 63. If reading fails, the values
            // not yet read stay 0.
            mPositionLayout.setVisibility(View.VISIBLE);

            double duration = 0;
            double position = 0;
            try {
                duration = mEntity.attributes.getDouble("media_duration");
                position = mEntity.attributes.getDouble("media_position");
            } catch (Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }

            mMediaSeekBar.setMax((int) duration);
            mMediaSeekBar.setProgress((int) position);

            mMediaDuration.setText(Utils.formatSeconds((long) duration));
            mMediaPosition.setText(Utils.formatSeconds((long) position));

        } else {
            mPositionLayout.setVisibility(View.GONE);
        }

        // The mask is read once here and reused for every feature test below.
        int mSupportedFeatures = mEntity.attributes.getInt("supported_features");

        if ((mSupportedFeatures & SUPPORT_SELECT_SOURCE) == SUPPORT_SELECT_SOURCE)
            ibSourceSelect.setVisibility(View.VISIBLE);
        else
            ibSourceSelect.setVisibility(View.GONE);

        if ((mSupportedFeatures & SUPPORT_SELECT_SOUND_MODE) == SUPPORT_SELECT_SOUND_MODE)
            ibSoundMode.setVisibility(View.VISIBLE);
        else
            ibSoundMode.setVisibility(View.GONE);

        // When mute is supported, the icon follows the current flag: volume-off when muted,
        // volume-high otherwise, with unreadable values treated as not muted.
        if ((mSupportedFeatures & SUPPORT_VOLUME_MUTE) == SUPPORT_VOLUME_MUTE) {
            mMuteBtn.setVisibility(View.VISIBLE);
            boolean isMuted = false;
            try {
                if (mEntity.attributes.has("is_volume_muted"))
                    isMuted = mEntity.attributes.getBool("is_volume_muted");
            } catch ( Exception e) {
                Log.e(TAG, "updateViews: exception = " + e.toString());
            }

            if (mMuteBtn != null) {
                mMuteBtn.setImageResource(isMuted ? R.drawable.vector_ic_volume_off : R.drawable.vector_ic_volume_high);
            }
        } else {
            if (mMuteBtn != null)
                mMuteBtn.setVisibility(View.GONE);
        }


        int btnIcon;
        // Only the exact state "playing" shows the pause icon. Every other state, such as paused,
        // idle or off, shows play.
        if (MP_STATE_PLAYING.equals(mEntity.getCurrentState()))
            btnIcon = R.drawable.exo_controls_pause;
        else
            btnIcon = R.drawable.exo_controls_play;

        mPlayPauseBtn.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), btnIcon, null));

        /* First, check if entity has support to control volume level. */
        if ((mSupportedFeatures & SUPPORT_VOLUME_SET) == SUPPORT_VOLUME_SET) {
            // The readout is a rounded percent. For example, 0.456 becomes 45.6 and is shown as
            // "46 %". A missing attribute shows "0 %".
            mVolumeView.setVisibility(View.VISIBLE);
            mVolumeDownBtn.setVisibility(View.VISIBLE);
            mVolumeUpBtn.setVisibility(View.VISIBLE);

            /* Entity has support for volume_level. Now check if attribute is available. */
            float currentVolume = 0;
            try {
                if (mEntity.attributes.has("volume_level"))
                    currentVolume = mEntity.attributes.getFloat("volume_level");
            } catch (Exception e) {
                Log.e(TAG, "updateView(): failed to retrieve volume. Exception = " + e.toString());
            }

            currentVolume *= 100;

            mVolumeView.setText(Math.round(currentVolume) + " %");
        } else {
            mVolumeView.setVisibility(View.GONE);
            mVolumeDownBtn.setVisibility(View.GONE);
            mVolumeUpBtn.setVisibility(View.GONE);
        }


        try {
            // Artwork arrives through a callback. The bitmap is rescaled to its own size, blurred
            // with radius 20 for the background, and the unblurred drawable goes into the album
            // art view. A null image leaves both views as they were.
            ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mEntity,
                    (img) -> {
                        if (img != null) {
                            if (mEntityLogo != null) {
                                Bitmap bm = ((BitmapDrawable) img).getBitmap();
                                Bitmap scaledBitmap = Utils.scaleBitmap(bm, bm.getWidth(), bm.getHeight());
                                Bitmap blurredBitmap = Utils.blurBitmap(mContext, scaledBitmap, 20F);
                                mBlurredBackground.setImageBitmap(blurredBitmap);
                                mAlbumArtView.setImageDrawable(img);
                            } else {
                                Log.e(TAG, "updateViews: holder no longer attached to window");
                            }
                        }
                    });

            // The default picture becomes the logo, tinted with the "on" color for any state
            // except exactly "off".
            ImageUtils.getInstance(mContext).getEntityDefaultPicture(mContext, mEntity, (img) -> {
                if (img != null) {
                    if (mEntityLogo != null) {
                        mEntityLogo.setImageDrawable(img);
                        // State color filter
                        int tintColor;
                        if (!MP_STATE_OFF.equals(mEntity.getCurrentState()))
                            tintColor = Utils.getThemeColor(mContext, R.attr.sensor_tint_on);
                        else
                            tintColor = Utils.getThemeColor(mContext, R.attr.sensor_tint_off);

                        mEntityLogo.setColorFilter(Utils.getColorFilter(tintColor));
                    } else {
                        Log.e(TAG, "updateViews: holder no longer attached to window");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
    }

    @Override
    protected int getLayoutRes() {
        // The layout that holds every view id looked up in the constructor.
        return R.layout.layout_info_dialog_media_player;
    }

    private void showSourceSelectionDialog() {
        // Stays null, and the method returns without showing anything, when source_list is
        // missing, unreadable or empty.
        List<String> options = null;
        try {
            if (mEntity.attributes.has("source_list"))
                options = mEntity.attributes.getList("source_list", String.class);
        } catch (Exception e) {
            Log.e(TAG, "showSourceSelectionDialog: failed to retrieve source list. Exception = " + e.toString());
        }

        if (options == null || options.isEmpty()) {
            Log.e(TAG, "showSourceSelectionDialog: null or empty options");
            return;
        }

        // Effectively final copy so the click lambda can capture it.
        final List<String> list = options;

        // create an alert dialog builder
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);

        builder.setTitle(R.string.input_source);

        // Pre-checks the current source. indexOf gives -1 when source is absent from the list, and
        // -1 with no source attribute at all, so no row is checked.
        int checkedItem = -1;
        if (mEntity.attributes.has("source"))
            checkedItem = list.indexOf(mEntity.attributes.getString("source"));

        // A tap sends select_source with the chosen string and closes the picker straight away,
        // without waiting for the result.
        builder.setSingleChoiceItems(
                options.toArray(new String[0]), checkedItem, (dialogInterface, i) -> {
            /* Send command when user clicks on item **/
            mServiceClient.send(new PlayerSourceRequest(mEntity.id, list.get(i)), null);
            dialogInterface.dismiss();
        });

        // Stored before showing so onDialogDismissed can reach it.
        mSourceDialog = builder.create();
        mSourceDialog.show();
    }

    private void showSoundModeDialog() {
        // Same flow as the source picker, but over sound_mode_list and sound_mode, sending
        // select_sound_mode.
        List<String> options = null;
        try {
            if (mEntity.attributes.has("sound_mode_list"))
                options = mEntity.attributes.getList("sound_mode_list", String.class);
        } catch (Exception e) {
            Log.e(TAG, "showSoundModeDialog: failed to retrieve source list. Exception = " + e.toString());
        }

        if (options == null || options.isEmpty()) {
            Log.e(TAG, "showSoundModeDialog: null or empty options");
            return;
        }

        final List<String> list = options;
        // create an alert dialog builder
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);

        builder.setTitle(R.string.sound_mode);

        int checkedItem = -1;
        if (mEntity.attributes.has("sound_mode"))
            checkedItem = list.indexOf(mEntity.attributes.getString("sound_mode"));

        builder.setSingleChoiceItems(
                options.toArray(new String[0]), checkedItem, (dialogInterface, i) -> {
            /* Send command when user clicks on item **/
            mServiceClient.send(new PlayerSoundModeRequest(mEntity.id, list.get(i)), null);
            dialogInterface.dismiss();
        });

        // Stored so onDialogDismissed can close this picker too.
        mSoundModeDialog = builder.create();
        mSoundModeDialog.show();
    }


    /**
     * Domain and service names used to build the requests below. The attribute key constants
     * double as request data keys.
     */
    private static final String DOMAIN_MP = "media_player";
    private static final String MP_SERVICE_PLAY_PAUSE = "media_play_pause";
    private static final String MP_SERVICE_NEXT_TRACK = "media_next_track";
    private static final String MP_SERVICE_PREV_TRACK = "media_previous_track";
    private static final String MP_SERVICE_VOLUME_SET = "volume_set";
    private static final String MP_SERVICE_VOLUME_MUTE = "volume_mute";
    private static final String MP_ATTR_VOLUME_LEVEL = "volume_level";
    private static final String MP_ATTR_VOLUME_MUTE = "is_volume_muted";

    private static final String MP_STATE_PLAYING = "playing";
    private static final String MP_STATE_OFF = "off";

    /**
     * Carries the target level as a 0 to 1 fraction under volume_level.
     */
    private static class PlayerVolumeRequest extends ServiceRequest {
        PlayerVolumeRequest(String entityId, float volume) {
            super(DOMAIN_MP, MP_SERVICE_VOLUME_SET, entityId);
            data.put(MP_ATTR_VOLUME_LEVEL, volume);
        }
    }

    /**
     * Carries the desired muted flag, not a toggle, so the caller must compute the new value.
     */
    private static class PlayerMuteRequest extends ServiceRequest {
        PlayerMuteRequest(String entityId, boolean mute) {
            super(DOMAIN_MP, MP_SERVICE_VOLUME_MUTE, entityId);
            data.put(MP_ATTR_VOLUME_MUTE, mute);
        }
    }

    private static final String SERVICE_SELECT_SOURCE = "select_source";
    /**
     * Sends the chosen source string unchanged from source_list.
     */
    private static class PlayerSourceRequest extends ServiceRequest {
        PlayerSourceRequest (String entityId, String source) {
            super(DOMAIN_MP, SERVICE_SELECT_SOURCE, entityId);
            data.put("source", source);
        }
    }

    private static final String SERVICE_SELECT_SOUND_MODE = "select_sound_mode";
    /**
     * Sends the chosen mode string unchanged from sound_mode_list.
     */
    private static class PlayerSoundModeRequest extends ServiceRequest {
        PlayerSoundModeRequest (String entityId, String soundMode) {
            super(DOMAIN_MP, SERVICE_SELECT_SOUND_MODE, entityId);
            data.put("sound_mode", soundMode);
        }
    }

    private static final String DOMAIN_TTS = "tts";
    private static final String SERVICE_SPEAK_GOOGLE = "google_say";
    private static final String SERVICE_SPEAK_BAIDU = "baidu_say";

    /**
     * The service name is a parameter, so this one request type serves both google_say and
     * baidu_say.
     */
    static class TTSGoogleRequest extends ServiceRequest {
        TTSGoogleRequest(String entityId, String message, String service) {
            super(DOMAIN_TTS, service, entityId);
            data.put("message", message);
        }
    }

    /**
     * A single-line text prompt. Cancel or an empty message closes it without sending anything.
     */
    private void showTTSDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.text_to_speek);
        // Set up the input
        final EditText input = new EditText(mContext);
        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        // Set up the buttons
        builder.setPositiveButton(R.string.send_text, (dialog, which) -> {
            String message = input.getText().toString();

            if (TextUtils.isEmpty(message)) {
                dialog.dismiss();
                return;
            }

            // Tries google_say first. If the result reports failure, it sends the same message
            // once with baidu_say, and that second result is ignored.
            mServiceClient.send(new TTSGoogleRequest(mEntity.id, message, SERVICE_SPEAK_GOOGLE), new IResultRequestListener.Stub() {
                @Override
                public void onRequestResult(boolean success, byte[] result, boolean broadcast) {
                    if (!success) {
                        /* If service call failed, try with baidu */
                        mServiceClient.send(new TTSGoogleRequest(mEntity.id, message, SERVICE_SPEAK_BAIDU), null);
                    }
                }
            });
            // The prompt closes right after the first send, without waiting for the result or the
            // fallback.
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel_text, (dialog, which) -> dialog.cancel());
        builder.show();
    }
}
