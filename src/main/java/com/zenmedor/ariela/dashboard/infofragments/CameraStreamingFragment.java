/*
 * Shows a live view of one camera entity. It sends a camera/stream request to the service, and if
 * the reply carries result.url it plays the server URL plus that path in a looping ExoPlayer.
 * Otherwise, or when playback fails, it shows the entity's still image and refreshes it every 500
 * ms through a main-thread Handler. The entity id comes from the fragment argument
 * extra_entity_id. onDestroy sets mDestroyed, which stops posted work and the polling loop from
 * touching views after teardown, drops pending messages and releases the player.
 */
package com.zenmedor.ariela.dashboard.infofragments;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSourceFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStreamingFragment extends AbstractInfoFragment {
    private static final String TAG = Utils.makeTAG(CameraStreamingFragment.class);

    /**
     * The only message code the handler acts on; each message triggers one image fetch.
     */
    private static final int MSG_RETRIEVE_PICTURE = 1;
    private ServiceClient mClient;
    private ImageView mImage;
    /**
     * Read once from the arguments; stays null when there are none and is then passed as-is to the
     * request and to the image lookup.
     */
    private String mEntityId;
    private SimpleExoPlayerView mPlayerView;
    /**
     * Null until streaming starts; each openFile call releases the previous instance and creates a
     * new one.
     */
    private SimpleExoPlayer mExoPlayer;
    private Handler mHandler;
    /**
     * Set once in onDestroy and never cleared; posted tasks and retrieveCameraImage check it so
     * nothing runs against a torn-down fragment.
     */
    private boolean mDestroyed;

    @Override
    protected void onViewCreated() {
        if (getArguments() != null)
            mEntityId = getArguments().getString("extra_entity_id");

        mPlayerView = findViewById(R.id.ep_video_view);
        mImage = findViewById(R.id.imageView);
        mClient = ServiceClient.getInstance(mContext);

        // The overlay stays up until playback reaches STATE_READY or the reply falls back to the
        // still image.
        showLoadingLayout(true);
        // The request goes out before mHandler exists. Its reply reaches the views only through a
        // post to the main looper, which runs after this main-thread callback has returned and
        // assigned mHandler.
        retrieveStreamURL();

        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Any other code is only logged.
                if (msg.what == MSG_RETRIEVE_PICTURE) {
                    retrieveCameraImage();
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mDestroyed = true;
        // Drops every pending MSG_RETRIEVE_PICTURE, ending the polling loop; a fetch already in
        // flight can still queue one more, but that run stops at the mDestroyed check.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera_streaming;
    }

    /**
     * Fetches the entity's current drawable into mImage and keeps itself going as a poll. Each
     * callback clears any queued refresh and queues one 500 ms later, so at most one refresh is
     * pending however many fetches overlap, and the picture updates about twice a second until the
     * fragment is destroyed.
     */
    private void retrieveCameraImage() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveCameraImage: called");
        if (mDestroyed) return;
        mImage.setVisibility(View.VISIBLE);
        try {
            ImageUtils.getInstance(mContext).getEntityDrawable(
                    mContext,
                    mClient.getEntityById(mEntityId),
                    drawable -> {
                        // Rescheduling comes before the null checks, so a failed fetch or a
                        // missing view does not stop the loop.
                        mHandler.removeMessages(MSG_RETRIEVE_PICTURE);

                        // we need to reset this again, to see further updates as soon they come in
                        Message msg = mHandler.obtainMessage(MSG_RETRIEVE_PICTURE);
                        mHandler.sendMessageDelayed(msg, 500);

                        if (mImage == null) {
                            Log.e(TAG, "retrieveCameraImage: holder no longer attached to window");
                            return;
                        }
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveCameraImage: drawable = " + (drawable != null));
                        // A failed fetch shows the no_camera_image placeholder rather than keeping
                        // the previous frame.
                        if (drawable == null) {
                            Log.e(TAG, "retrieveCameraImage: failed to retrieve image");
                            mImage.setImageDrawable(ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.no_camera_image, null));
                            return;
                        }
                        mImage.setImageDrawable(drawable);
                    });
        } catch (Exception e) {
            // If the fetch throws before its callback runs, the next call is scheduled here.
            e.printStackTrace();
            mHandler.removeMessages(MSG_RETRIEVE_PICTURE);
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RETRIEVE_PICTURE), 500);
        }
    }
    /**
     * Sends one camera/stream request for mEntityId and picks the display mode from the reply. For
     * example, a reply {"result":{"url":P}} leads to openFile(getServerURL + P). A reply without
     * result, a result without url, or text that is not JSON all end in the still-image path.
     */
    private void retrieveStreamURL() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveStreamURL: called");
        mClient.send(new CameraStreamRequest(mEntityId), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] originalMessage, boolean compressed) {
                // The success flag is not consulted; only the content of the reply decides between
                // streaming and the image. The reply comes on the service's worker thread, so the
                // views are changed on the main thread.
                String message = Utils.getDecompressedText(originalMessage, compressed);
                Log.e(TAG, "retrieveStreamURL: message = " + message);
                try {
                    JSONObject main = new JSONObject(message);
                    // If result is present but holds no url, getString throws and the catch sends
                    // control to the still-image path below.
                    if (main.has("result")) {
                        main = main.getJSONObject("result");
                        String url = main.getString("url");
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (!mDestroyed) openFile(Utils.getServerURL(mContext) + url);
                        });
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveStreamURL: start streaming");
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "retrieveStreamURL: exception = " + e.toString());
                }
                if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveStreamURL: streaming not supporting, fetching thumb");
                new Handler(Looper.getMainLooper()).post(() -> {
                    showLoadingLayout(false);
                    retrieveCameraImage();
                });
            }
        });
    }

    /**
     * Builds a fresh player for the given string and starts it playing with controls hidden. A
     * value starting with http is loaded through OkHttp: a value ending in .m3u8 opens as HLS and
     * the rest go through the extractor source. Other values use DefaultDataSourceFactory with the
     * extractor source. LoopingMediaSource makes a finite clip restart from the beginning.
     */
    private void openFile(String val) {
        // This meter drives adaptive track selection; the separate meter created below goes to the
        // data source factories, so the two keep separate bandwidth estimates.
        BandwidthMeter trackBandwidthMeter = new DefaultBandwidthMeter();
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(trackBandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        LoadControl loadControl = new DefaultLoadControl();
        // Releasing the old instance before replacing the field keeps a second call from leaving
        // an unreleased player behind.
        if (mExoPlayer != null) {
            mExoPlayer.release();
        }
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(mContext, trackSelector, loadControl);
        mPlayerView.setUseController(false);
        mPlayerView.requestFocus();


        mPlayerView.setPlayer(mExoPlayer);
        Uri uri = Uri.parse(val);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Produces DataSource instances through which media data is loaded.
        MediaSource mediaSource;
        if (val.startsWith("http")) {
            // This client keeps no cookies from responses and attaches the same single cookie,
            // rebuilt on each call, to every request it makes.
            OkHttpClient client = new OkHttpClient.Builder()
                    .cookieJar(new CookieJar() {
                        @Override
                        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        }

                        @Override
                        public List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> result = new ArrayList<>(1);
                            Cookie cookie = new Cookie.Builder()
                                    .domain("cookies.example")
                                    .path("/")
                                    .name("cookie-name")
                                    .value("cookie-value")
                                    .httpOnly()
                                    .secure()
                                    .build();
                            result.add(cookie);
                            return result;
                        }
                    })
                    .build();
            // DATA_AGENT is sent as the user-agent of these requests.
            OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(client, DATA_AGENT, bandwidthMeter);
            if (val.endsWith(".m3u8")) {
                // The third argument evaluates to 1,800,000 (30 × 60 × 1000); events are delivered
                // on the main looper with no listener attached.
                mediaSource = new HlsMediaSource(uri, dataSourceFactory, 30 * 60 * 1000, new Handler(Looper.getMainLooper()), null);
            } else {
                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).
                        createMediaSource(uri);
            }
        } else {
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mContext, DATA_AGENT, bandwidthMeter);
            mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).
                    createMediaSource(uri);
        }


        LoopingMediaSource loop = new LoopingMediaSource(mediaSource);
        mExoPlayer.prepare(loop);
        // The listener is added after prepare; only the state and error callbacks change the view,
        // and the rest log or do nothing.
        mExoPlayer.addListener(new ExoPlayer.EventListener() {

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.v(TAG, "Listener-onRepeatModeChanged...");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onLoadingChanged(final boolean isLoading) {
                Log.v(TAG, "Listener-onLoadingChanged..." + "isLoading:" + isLoading);

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Log.v(TAG, "Listener-onPlayerStateChanged..." + playbackState);
                // Only buffering and ready toggle the overlay; idle and ended leave it as it is.
                switch (playbackState) {
                    case Player.STATE_BUFFERING: {
                        showLoadingLayout(true);
                    }
                    break;
                    case Player.STATE_READY: {
                        showLoadingLayout(false);
                    }
                    break;
                }

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // An error falls back to refreshing the still image.
                Log.v(TAG, "Listener-onPlayerError..." + error.toString());
                showLoadingLayout(false);
                retrieveCameraImage();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v(TAG, "Listener-onTracksChanged...");
            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v(TAG, "Listener-onPlaybackParametersChanged...");
            }
        });
        mExoPlayer.setPlayWhenReady(true); //run file/link when ready to play.
    }

    /**
     * Looks up the overlay on each call and does nothing when the layout lacks it.
     */
    private void showLoadingLayout(boolean loading) {
        RelativeLayout layout = findViewById(R.id.loadingLayout);
        if (layout != null) {
            layout.setVisibility(loading? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A camera/stream request for one entity, whose id it carries in entity_id.
     */
    private static class CameraStreamRequest extends HassRequest {
        @SuppressWarnings("unused")
        protected final String entity_id;
        @SuppressWarnings("unused")
        CameraStreamRequest(String entityId) {
            super("camera/stream");
            entity_id = entityId;
        }
    }

    /**
     * User-agent string passed to every data source factory that openFile creates.
     */
    private static final String DATA_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";


}
