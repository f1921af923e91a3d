/*
 * Renders a media-player entity card with previous, play/pause, next and power buttons, and turns
 * taps into media_player service calls. updateViews chooses between an off layout, with grayed and
 * disabled transport buttons, and an on layout with the media title and a play or pause icon. It
 * records that choice in mIsON, which the power button reads to request the opposite state. A
 * single onClick dispatches by view id, a long press on play/pause sends media_stop, and the more
 * button opens the info dialog.
 */
package com.zenmedor.ariela.view.viewholders;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.moreoptions.AbstractInfoDialog;
import com.zenmedor.arielacore.api.requests.ServiceRequest;
import com.zenmedor.arielacore.api.requests.ToggleRequest;

public class MediaPlayerViewHolder extends TextViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = Utils.makeTAG(MediaPlayerViewHolder.class);

    private static final String OFF_STATE = "off";
    private static final String PLAYING_STATE = "playing";

    protected final ImageView imageView;
    private final TextView artist;

    private final ImageButton previous;
    private final ImageButton playPause;
    private final ImageButton next;
    private final ImageButton onOff;
    /**
     * Holds the last state drawn by updateViews, false for off and true for any other state, so
     * onClick can request the opposite.
     */
    private boolean mIsON = false;

    public MediaPlayerViewHolder(View itemView) {
        super(itemView);
        artist = itemView.findViewById(R.id.media_artist);
        previous = itemView.findViewById(R.id.media_previous);
        playPause = itemView.findViewById(R.id.media_play_pause);
        next = itemView.findViewById(R.id.media_next);
        onOff = itemView.findViewById(R.id.onoffBtn);
        onOff.setOnClickListener(this);
        previous.setOnClickListener(this);
        playPause.setOnClickListener(this);
        // Only play/pause gets a long-click listener, which stops playback instead of toggling it.
        playPause.setOnLongClickListener(this);
        next.setOnClickListener(this);

        imageView = itemView.findViewById(R.id.image_view);

        // show single entity settings in dialog
        ImageButton moreBtn = itemView.findViewById(R.id.moreBtn);
        moreBtn.setOnClickListener(v -> AbstractInfoDialog.showInfoDialog(entity, mContext));
    }



    private Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null)
            return null;
        // mutate() gives this drawable its own state, so the gray filter does not tint other
        // drawables loaded from the same resource.
        drawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return drawable;
    }


    private Drawable convertDrawableTGreenScale(Drawable drawable) {
        if (drawable == null)
            return null;
        // Works like the gray variant and is used to tint the power icon green while the player is
        // on.
        drawable.mutate().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        artist.setText(entity.getFriendlyName());

        // Only the exact state off selects this branch; idle, paused, playing or any other value
        // takes the on branch.
        if (OFF_STATE.equals(entity.getCurrentState())) {
            imageView.setImageResource(R.drawable.card_media_player_bg);
            name.setText(R.string.off_text);
            mIsON = false;

            previous.setImageDrawable(convertDrawableToGrayScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_previous_24dp, null)));
            next.setImageDrawable(convertDrawableToGrayScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_next_24dp, null)));
            playPause.setImageDrawable(convertDrawableToGrayScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.vector_ic_play_circle, null)));
            onOff.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.vector_ic_power_off, null));

            previous.setEnabled(false);
            next.setEnabled(false);
            playPause.setEnabled(false);

        } else {
            // update title
            String title = entity.attributes.getString("media_title");

            // A missing or empty media_title shows the idle text and resets the background. A
            // non-empty title leaves the image view as it was.
            if (!TextUtils.isEmpty(title)) {
                name.setText(title);
            }
            else {
                name.setText(R.string.idle_text);
                imageView.setImageResource(R.drawable.card_media_player_bg);
            }

            mIsON = true;
            // update playPause icon
            int drawId = R.drawable.vector_ic_play_circle;

            // Only playing shows the pause icon, so a player in state paused or idle keeps the
            // play icon.
            if (PLAYING_STATE.equals(entity.getCurrentState())) {
                drawId = R.drawable.vector_ic_pause_circle;
            }

            playPause.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), drawId, null));

            previous.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_previous_24dp, null));
            next.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.ic_skip_next_24dp, null));
            onOff.setImageDrawable(convertDrawableTGreenScale(ResourcesCompat.getDrawable(mContext.getResources(),
                    R.drawable.vector_ic_power_off, null)));

            // The controls are re-enabled here because an earlier bind in the off state may have
            // disabled them on this reused holder.
            previous.setEnabled(true);
            next.setEnabled(true);
            playPause.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        String media_service = null;
        // The power button is handled first and returns early, so it never triggers the vibration
        // below.
        if (v.getId() == R.id.onoffBtn) {
            send(new ToggleRequest(entity, !mIsON), null);
            return;
        }
        if (v.getId() == R.id.media_previous) {
            media_service = "media_previous_track";
        } else if (v.getId() == R.id.media_play_pause) {
            media_service = "media_play_pause";
        } else if (v.getId() == R.id.media_next) {
            media_service = "media_next_track";
        }

        // Views other than the three transport buttons leave media_service null, so nothing is
        // sent and nothing vibrates.
        if (media_service != null) {
            send(new ServiceRequest("media_player", media_service, entity.id), null);

            vibrateUI();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // stop the media
        Toast.makeText(v.getContext(), R.string.media_player_stop_toast, Toast.LENGTH_SHORT).show();
        send(new ServiceRequest("media_player", "media_stop", entity.id), null);
        // Returning true consumes the long press, so releasing the button does not also fire
        // onClick and send media_play_pause.
        return true;
    }
}
