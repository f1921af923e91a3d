/*
 * Shows a media-player control card for a child entity named by the card's "entity" attribute. The
 * child is resolved once, replaced whenever onEntityUpdated receives a matching update, and
 * re-rendered by updateViews. The buttons send toggle or media service requests for that child,
 * and a long press on play/pause stops playback. The card background is a lazily built gradient
 * that depends on the content's laid-out size, so a layout change listener retries it until a size
 * is known.
 */
package com.zenmedor.ariela.view.lovelace;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.api.HassUtils;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;
import com.zenmedor.arielacore.service.ServiceClient;

/**
 * Card holder that also listens for layout changes of its main content and for the long press on
 * play/pause.
 */
public class LovelaceMediaControlHolder extends LovelaceGroupViewHolder implements View.OnLayoutChangeListener, View.OnLongClickListener {
    private static final String TAG = Utils.makeTAG(LovelaceMediaControlHolder.class);

    /**
     * Attribute holding the name of the app playing on the child entity. It is compared
     * case-insensitively against PLAYING_APPS to fill in a missing entity picture.
     */
    private static final String APP_NAME = "app_name";
    /* Playing & Off states */
    private static final String PLAYING_STATE = "playing";
    private static final String OFF_STATE = "off";

    private final LinearLayout mMainContent;
    /**
     * The media player that the buttons act on. It stays null until updateViews resolves it or
     * onEntityUpdated supplies it.
     */
    private Entity mChildEntity;
    /* Playing apps*/
    private final static String[][] PLAYING_APPS = {
            {"YouTube", "https://i.pinimg.com/originals/09/0c/06/090c0658afb2350efff9c2ac705d5fe9.jpg"},
            {"Netflix", "https://yt3.ggpht.com/ytc/AAUvwngDBuChyi5LOiP4Od1GOqyczL6Sx9I-Ujk6rCP0Sg=s900-c-k-c0x00ffffff-no-rj"},
            {"Spotify", "https://www.scdn.co/i/_global/twitter_card-default.jpg"}
    };
    /*others */
    private boolean mIsON = false;
    /*widgets*/
    private final TextView artist;
    private final ImageButton previous;
    private final ImageButton playPause;
    private final ImageButton next;
    private final ImageButton onOff;
    protected final ImageView imageView;

    /**
     * Wires every button to mChildEntity once. The handlers read the field at click time, so they
     * act on the latest child entity.
     */
    public LovelaceMediaControlHolder(View itemView) {
        super(itemView);
        mMainContent = itemView.findViewById(R.id.llMainContent);
        artist = itemView.findViewById(R.id.media_artist);
        previous = itemView.findViewById(R.id.media_previous);
        playPause = itemView.findViewById(R.id.media_play_pause);
        next = itemView.findViewById(R.id.media_next);
        onOff = itemView.findViewById(R.id.onoffBtn);
        // Sends the opposite of the last rendered state: a card drawn as on sends an off request,
        // and an off card sends an on request.
        onOff.setOnClickListener(view ->
                send(new ToggleRequest(mChildEntity, !mIsON)
                        , null));
        // Previous, play/pause and next each send a media_player service for the child's ID and
        // then give haptic feedback.
        previous.setOnClickListener(view -> {
            send(new ServiceRequest("media_player", "media_previous_track", mChildEntity.id), null);
            vibrateUI();
        });
        playPause.setOnClickListener(view -> {
            send(new ServiceRequest("media_player", "media_play_pause", mChildEntity.id), null);
            vibrateUI();
        });
        // A long press goes to onLongClick, which stops playback instead of toggling it.
        playPause.setOnLongClickListener(this);
        next.setOnClickListener(view -> {
            send(new ServiceRequest("media_player", "media_next_track", mChildEntity.id), null);
            vibrateUI();
        });
        imageView = itemView.findViewById(R.id.image_view);
        ImageButton moreBtn = itemView.findViewById(R.id.moreBtn);
        moreBtn.setOnClickListener(view ->
                AbstractInfoDialog.showInfoDialog(mChildEntity, mContext));
        // Registered once here and removed on detach, so the background can be drawn after the
        // first layout gives the content a size.
        mMainContent.addOnLayoutChangeListener(this);
    }

    /**
     * Clears both cached gradients, so they are rebuilt with the current size if the holder is
     * reused.
     */
    @Override
    public void onViewDetached() {
        if (mMainContent != null) {
            mMainContent.removeOnLayoutChangeListener(this);
        }
        mOnOverlayDrawable = null;
        mOffOverlayDrawable = null;
        super.onViewDetached();
    }

    /**
     * Renders the child entity into the title, subtitle, buttons and picture, then refreshes the
     * background. It stops early if there is no child entity to show.
     */
    @Override
    protected void updateViews() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "updateViews: called");
        // get the child entity
        try {
            // Resolved only once. Later changes arrive through onEntityUpdated, which replaces the
            // field directly.
            if (mChildEntity == null) {
                String entity_id = (String) entity.attributes.get("entity");
                mChildEntity = ServiceClient.getInstance(mContext).getEntityById(entity_id);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateViews: exception = " + e.toString());
        }
        // Without a child there is nothing to render, so the buttons keep whatever they last
        // showed.
        if (mChildEntity == null) {
            Log.e(TAG, "updateViews: null child alarm");
            return;
        }
        String appName = "";
        // The subtitle becomes the friendly name alone, or "name - app" when an app name is set.
        if (mChildEntity.attributes.has(APP_NAME)) {
            appName = mChildEntity.attributes.getString(APP_NAME, "");
        }
        if (TextUtils.isEmpty(appName)) {
            artist.setText(mChildEntity.getFriendlyName());
        } else {
            artist.setText(mChildEntity.getFriendlyName() + " - " + appName);
            // A missing picture is filled from the PLAYING_APPS entry whose app name matches,
            // ignoring case. It is written into the child's attributes so the picture step below
            // finds it.
            if (!mChildEntity.attributes.has("entity_picture")) {
                /* in case there is no entity picture, assure to set default values */
                for (String[] e : PLAYING_APPS) {
                    if (e[0].toLowerCase().equals(appName.toLowerCase())) {
                        mChildEntity.attributes.put("entity_picture", e[1]);
                    }
                }
            }
        }
        // "off" greys out and disables the transport buttons. Any other state counts as on.
        if (OFF_STATE.equals(mChildEntity.getCurrentState())) {
            imageView.setImageResource(R.drawable.card_media_player_bg);
            name.setText(R.string.off_text);
            mIsON = false;
            previous.setImageDrawable(convertDrawableToGrayScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_previous_24dp, null)));
            next.setImageDrawable(convertDrawableToGrayScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_next_24dp, null)));
            playPause.setImageDrawable(convertDrawableToGrayScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.vector_ic_play_circle, null)));
            onOff.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.vector_ic_power_off, null));
            previous.setEnabled(false);
            next.setEnabled(false);
            playPause.setEnabled(false);
        } else {
            // On states show the media title, or the idle text when the title is empty.
            String mediaTitle = mChildEntity.attributes.getString("media_title");
            if (!TextUtils.isEmpty(mediaTitle)) {
                name.setText(mediaTitle);
            } else {
                name.setText(R.string.idle_text);
            }
            imageView.setImageResource(R.drawable.card_media_player_bg);
            mIsON = true;
            int playPauseDrawable = R.drawable.vector_ic_play_circle;
            // Only "playing" shows the pause icon; paused, idle and other on states show play.
            if (PLAYING_STATE.equals(mChildEntity.getCurrentState())) {
                playPauseDrawable = R.drawable.vector_ic_pause_circle;
            }
            playPause.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                    playPauseDrawable, null));
            previous.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_previous_24dp, null));
            next.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_next_24dp, null));
            onOff.setImageDrawable(convertDrawableTGreenScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.vector_ic_power_off, null)));

            previous.setEnabled(true);
            next.setEnabled(true);
            playPause.setEnabled(true);
        }
        Utils.validateTextViewScroll(name);

        /* configure the music icon */
        if (imageView != null) {
            // The picture is loaded only when the child has a non-empty entity_picture, which may
            // have been filled in above.
            String entityId = mChildEntity.attributes.getString("entity_picture", "");
            if (!TextUtils.isEmpty(entityId)) {
                HassUtils.applyDefaultIcon(mChildEntity);
                /* update the main icon */
                Object mainEntityCardIcon = entity.attributes.get("icon");
                // The card's own icon overrides the child's icon unless it is the one excluded
                // value.
                if (entity.attributes.has("icon") && !"mdi:google-circles-communities".equals(mainEntityCardIcon)) {
                    mChildEntity.attributes.put("icon", entity.attributes.getString("icon"));
                }
                try {
                    // Falls back to the default card image when the lookup yields no drawable.
                    ImageUtils.getInstance(mContext).getEntityDrawable(mContext, mChildEntity,
                            iconDrawable -> {
                                if (iconDrawable != null) {
                                    imageView.setImageDrawable(iconDrawable);
                                } else {
                                    imageView.setImageResource(R.drawable.card_media_player_bg);
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs last, so the background matches the state just rendered. It does nothing until the
        // content has a size.
        updateItemBackground();
    }

    /**
     * Takes the update only when its ID matches the card's "entity" attribute. TextUtils.equals
     * also handles a missing attribute.
     */
    @Override
    public void onEntityUpdated(Entity entity_updated) {
        if (entity == null) {
            Log.e(TAG, "onEntityUpdated: null entity");
            return;
        }
        if (entity_updated == null) {
            Log.e(TAG, "onEntityUpdated: null entity_updated");
            return;
        }
        if (TextUtils.equals((String) entity.attributes.get("entity"), entity_updated.id)) {
            mChildEntity = entity_updated;
            if (entity_updated != null) {
                updateViews();
            }
        }
    }

    //long press listener
    @Override
    public boolean onLongClick(View view) {
        // Shows a toast and sends media_stop. Returning true consumes the long press, so the
        // normal play/pause click does not also fire.
        Toast.makeText(view.getContext(), R.string.media_player_stop_toast, Toast.LENGTH_SHORT).show();
        send(new ServiceRequest("media_player", "media_stop", mChildEntity.id), null);
        return true;
    }

    /*BACKGROUND IMAGE DECORATION*/
    private ShapeDrawable mOnOverlayDrawable;
    /**
     * One gradient per state, built at the size seen on first use and reused until detach clears
     * them.
     */
    private ShapeDrawable mOffOverlayDrawable;

    /**
     * Picks the off or on gradient for the child's current state and sets it as the content
     * background.
     */
    private void updateItemBackground() {
        final int width = mMainContent.getWidth();
        final int height = mMainContent.getHeight();
        // Before the first layout the size is 0, so it returns and onLayoutChange tries again
        // later.
        if (width == 0 || height == 0) {
            return;
        }
        if (mChildEntity == null) {
            return;
        }

        // The double negation leaves the test unchanged: the off gradient is used exactly when the
        // state is "off".
        if (!!OFF_STATE.equals(mChildEntity.getCurrentState())) {
            if (mOffOverlayDrawable == null) {
                mOffOverlayDrawable = new ShapeDrawable(new RectShape());

                Paint paint = mOffOverlayDrawable.getPaint();
                // The diagonal runs from the top-left corner to the bottom-right corner of the
                // measured content. CLAMP keeps the end colours beyond that span.
                Shader shader = new LinearGradient(
                        0, 0, width, height,
                        Color.parseColor("#535353"),
                        Color.parseColor("#8B8B8B"),
                        Shader.TileMode.CLAMP
                );
                paint.setShader(shader);
            }
            mMainContent.setBackgroundDrawable(mOffOverlayDrawable);
        } else {
            if (mOnOverlayDrawable == null) {
                mOnOverlayDrawable = new ShapeDrawable(new RectShape());

                Paint paint = mOnOverlayDrawable.getPaint();
                Shader shader = new LinearGradient(
                        0, 0, width, height,
                        Color.parseColor("#1E3C73"),
                        Color.parseColor("#295197"),
                        Shader.TileMode.CLAMP
                );
                paint.setShader(shader);
            }
            mMainContent.setBackgroundDrawable(mOnOverlayDrawable);
        }
    }

    /**
     * GRAY SCALE DRAWABLE ENCHANCEMENT
     */
    private Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() keeps the grey tint from reaching other drawables loaded from the same
        // resource.
        drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    private Drawable convertDrawableTGreenScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Same as the grey version but green, used for the power icon while the player is on.
        drawable.mutate().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * ON LAYOUT CHANGE LISTENER
     */
    @Override
    public void onLayoutChange(
            View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Retries while either gradient is missing. Once the off and on gradients have both been
        // built, layout changes no longer touch the background.
        if (mOffOverlayDrawable == null || mOnOverlayDrawable == null) {
            updateItemBackground();
        }
    }
}
