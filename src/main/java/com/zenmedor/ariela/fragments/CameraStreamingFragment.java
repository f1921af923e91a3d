/*
 * Plays a camera or media stream full screen, falling back to a still picture that keeps
 * refreshing. The entity id comes from the launching intent. A value starting with "http" is
 * played directly. Any other id is sent as a camera/stream request through the shared
 * ServiceClient; for a "camera." id on an unauthenticated client, the websocket is connected first
 * and onWebsocketConnected sends the request. A returned url is appended to the server URL and
 * played in a looping ExoPlayer. A missing result, a JSON error or a player error switches to
 * retrieveCameraImage, which re-posts itself through mHandler every 500 ms.
 */
package com.zenmedor.ariela.fragments;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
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
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.zenmedor.ariela.R;
import com.zenmedor.ariela.common.Utils;
import com.zenmedor.ariela.fragments.serverconfig.BaseConfigFragment;
import com.zenmedor.arielacore.Entity;
import com.zenmedor.arielacore.IResultRequestListener;
import com.zenmedor.arielacore.api.icons.ImageUtils;
import com.zenmedor.arielacore.api.requests.HassRequest;
import com.zenmedor.arielacore.common.Constants;
import com.zenmedor.arielacore.service.IServiceClientCallback;
import com.zenmedor.arielacore.service.ServiceClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraStreamingFragment extends BaseConfigFragment implements IServiceClientCallback {
    private static final String TAG = com.zenmedor.ariela.common.Utils.makeTAG(CameraStreamingFragment.class);
    /**
     * Message code that mHandler handles by reloading the camera picture.
     */
    private static final int MSG_RETRIEVE_PICTURE = 1;

    /**
     * User agent string passed to both the OkHttp and the default data source factories.
     */
    private static final String DATA_AGENT = "Mozilla/5.0 (Linux; U; Android 4.0.3; ko-kr; LG-L160L Build/IML74K) AppleWebkit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30";

    /**
     * Created anew by each openFile call, which releases the previous instance; released again in
     * onDestroy.
     */
    private SimpleExoPlayer mExoPlayer;
    private SimpleExoPlayerView mPlayerView;
    private ImageView mImage;
    /**
     * Shared client instance; this fragment registers as a listener in onViewCreated and
     * unregisters in onDestroy.
     */
    private ServiceClient mClient;
    /**
     * Main-looper handler that drives the periodic picture refresh; it is created at the end of
     * onViewCreated.
     */
    private Handler mHandler;
    /**
     * Id taken from the intent extra. A "camera." prefix needs an authenticated websocket, and an
     * "http" prefix is played as a direct URL.
     */
    private String mEntityId;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_camera_streaming;
    }

    @Override
    protected void onViewCreated() {
        if (com.zenmedor.arielacore.common.Utils.DEBUG)
            Log.d(TAG, "onViewCreated");

        setToolbarVisible(false);

        // The extra is read only when present; otherwise mEntityId stays null, and the next check
        // closes the activity.
        if (mActivity.getIntent() != null && mActivity.getIntent().hasExtra("extra_entity_id")) {
            mEntityId = mActivity.getIntent().getStringExtra("extra_entity_id");
        }

        if(TextUtils.isEmpty(mEntityId)) {
            Log.e(TAG, "onViewCreated: null or empty media source.");
            mActivity.finish();
            return;
        }

        mPlayerView = findViewById(R.id.ep_video_view);
        mImage = findViewById(R.id.imageView);
        // The overlay stays visible until the player reports STATE_READY or the fallback path
        // hides it.
        showLoadingLayout(true);

        mClient = ServiceClient.getInstance(mActivity);
        // Registered before connectServer so that the connection callbacks reach this fragment.
        mClient.addListener(this);
        // camera entities are requested over the websocket, connect first when needed
        if(mClient.getAuthState() != Constants.AUTH_STATE_AUTHENTICATED && mEntityId.startsWith("camera.")){
            mClient.connectServer();
        } else {
            // Reached when already authenticated or when the id is not a "camera." id, which
            // includes direct http URLs that need no socket.
            retrieveStreamURL();
        }

        // Only MSG_RETRIEVE_PICTURE is acted on; any other code is just logged.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_RETRIEVE_PICTURE){
                    retrieveCameraImage();
                } else {
                    Log.e(TAG, "unhandled message = " + msg.what);
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied in onResume so the bars are hidden again each time the fragment comes back to
        // the foreground.
        mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide nav bar and status bar
    }

    @Override
    public void onDestroy() {
        // mExoPlayer is null when openFile never ran, and mClient is null when onViewCreated
        // returned early on an empty id.
        if(mExoPlayer != null){
            mExoPlayer.release();
        }

        if(mClient != null) {
            mClient.removeListener(this);
        }

        super.onDestroy();
    }

    /**
     * Shows the image view and loads the entity's current picture through ImageUtils. Each
     * callback schedules the next call 500 ms later, so the picture refreshes about twice a second
     * until the activity is finishing or destroyed. A null drawable shows the no_camera_image
     * resource instead, and an exception from the load call also schedules a retry after 500 ms.
     */
    private void retrieveCameraImage(){
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveCameraImage: called");
        // Posted to the UI thread because this method is also called from the request result
        // listener and the player listener.
        runOnUiThread(()->{
            mImage.setVisibility(View.VISIBLE);
        });
        try {
            ImageUtils.getInstance(mActivity).getEntityDrawable(mActivity, mClient.getEntityById(mEntityId),
                    drawable -> {
                        // These two checks are what end the refresh loop; isDestroyed is only
                        // consulted from API 17 onward.
                        if(mActivity.isFinishing()) return;
                        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1
                                && mActivity.isDestroyed()) return;

                        // keep refreshing the camera picture
                        mHandler.removeMessages(MSG_RETRIEVE_PICTURE);
                        // Pending messages are removed first, so at most one refresh is queued
                        // even when both the callback and the catch block schedule one.
                        Message msg = mHandler.obtainMessage(MSG_RETRIEVE_PICTURE);
                        mHandler.sendMessageDelayed(msg, 500);
                        if(mImage == null) {
                            Log.e(TAG, "retrieveCameraImage: holder no longer attached to window");
                            return;
                        }
                        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveCameraImage: drawable = " + (drawable != null));
                        if(drawable == null) {
                            Log.e(TAG, "retrieveCameraImage: failed to retrieve image");
                            mImage.setImageDrawable(ResourcesCompat.getDrawable(mActivity.getResources(), R.drawable.no_camera_image, null));
                            return;
                        }

                        mImage.setImageDrawable(drawable);

                    });
        } catch (Exception e) {
            e.printStackTrace();
            // A retry is scheduled only while the activity is not finishing.
            if(!mActivity.isFinishing()) {
                mHandler.removeMessages(MSG_RETRIEVE_PICTURE);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_RETRIEVE_PICTURE), 500);
            }
        }
    }

    /**
     * Request built with "camera/stream" that carries the camera's entity_id.
     */
    private static class CameraStreamRequest extends com.zenmedor.arielacore.api.requests.HassRequest {
        final String entity_id;
        CameraStreamRequest(String entity_id){
            super("camera/stream");
            this.entity_id = entity_id;
        }
    }

    /**
     * Decides what to play. An "http" id opens directly. Otherwise the reply's result.url is a
     * path appended to the server URL: server S plus "/x/a.m3u8" gives "S/x/a.m3u8", which
     * openFile plays as HLS because of the .m3u8 ending.
     */
    private void retrieveStreamURL(){
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveStreamURL: called");
        if(mEntityId.startsWith("http")) {
            openFile(mEntityId);
            return;
        }
        mClient.send(new CameraStreamRequest(mEntityId), new IResultRequestListener.Stub() {
            @Override
            public void onRequestResult(boolean success, byte[] original_message, boolean compressed) {
                // The reply may be compressed, so it is turned into text before JSON parsing.
                String data = com.zenmedor.ariela.common.Utils.getDecompressedText(original_message, compressed);
                Log.e(TAG, "retrieveStreamURL: message = " + data);
                try {
                    JSONObject body = new JSONObject(data);
                    // A reply without "result", or one whose result lacks "url" and throws, falls
                    // through to the still-picture fallback below.
                    if(body.has("result")) {
                        String url = body.getJSONObject("result").getString("url");
                        // openFile touches views, so it is posted to the UI thread.
                        runOnUiThread(() -> openFile(com.zenmedor.ariela.common.Utils.getServerURL(mActivity) + url));
                        if (com.zenmedor.arielacore.common.Utils.DEBUG)
                            Log.d(TAG, "retrieveStreamURL: start streaming");
                        return; // skip the thumbnail fallback below
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "retrieveStreamURL: exception = " + e.toString());
                }

                if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "retrieveStreamURL: streaming not supporting, fetching thumb");
                showLoadingLayout(false);
                retrieveCameraImage();
            }
        });
    }

    /**
     * Builds a fresh player for the given URI and starts looping playback. URIs starting with
     * "http" load through an OkHttp client: those ending in ".m3u8" become an HLS source, and any
     * other becomes an extractor source. Every other URI uses DefaultDataSourceFactory with an
     * extractor source.
     */
    private void openFile(String filename) {
        if (com.zenmedor.arielacore.common.Utils.DEBUG) Log.d(TAG, "openFile: filename = " + filename);

        //1. Create a default TrackSelector
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        DefaultLoadControl loadControl = new DefaultLoadControl();

        //2. Create the player
        if(mExoPlayer != null){
            mExoPlayer.release();
        }
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(mActivity, trackSelector, loadControl);

        //3. Bind the player to the view.
        mPlayerView.setUseController(false);
        mPlayerView.requestFocus();
        mPlayerView.setPlayer(mExoPlayer);

        Uri videoUri = Uri.parse(filename);
        MediaSource videoSource;
        // Measures bandwidth during playback. Can be null if not required.
        DefaultBandwidthMeter defaultBandwidthMeter = new DefaultBandwidthMeter();
        if(filename.startsWith("http")) {
            // Ignores cookies set by responses and returns one fixed cookie for every request.
            CookieJar defaultCookies = new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl url) {
                    List<Cookie> cookies = new ArrayList<>(1);
                    cookies.add(new Cookie.Builder()
                                               .domain("cookies.example")
                                               .path("/")
                                               .name("cookie-name")
                                               .value("cookie-value")
                                               .httpOnly()
                                               .secure()
                                               .build());
                    return cookies;
                }
            };

            OkHttpClient client = new okhttp3.OkHttpClient.Builder().cookieJar(defaultCookies).build();

            //4. create a DataSource Factory for your videoUri
            OkHttpDataSourceFactory dataSourceFactory = new OkHttpDataSourceFactory(client, DATA_AGENT, defaultBandwidthMeter);

            if(filename.endsWith(".m3u8")) {
                // The third argument is the minimum loadable retry count, and events go to a
                // main-looper handler with no listener attached.
                videoSource = new HlsMediaSource(videoUri, dataSourceFactory, 1800000, new Handler(Looper.getMainLooper()), null);
            } else {
                // This is the MediaSource representing the media to be played.
                videoSource =new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
            }

        } else {
            // Produces DataSource instances through which media data is loaded.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(mActivity,
                    DATA_AGENT,
                    defaultBandwidthMeter);

            // This is the MediaSource representing the media to be played.
            videoSource =new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        }

        // The source is wrapped to loop, so a finite clip restarts instead of ending.
        LoopingMediaSource loopingSource = new LoopingMediaSource(videoSource);

        // Prepare the player with the source.
        mExoPlayer.prepare(loopingSource);


        // Buffering and ready states toggle the overlay, and an error hands over to the picture
        // fallback; the remaining callbacks only log or do nothing.
        mExoPlayer.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                Log.v(TAG,"Listener-onTracksChanged...");
            }

            @Override
            public void onLoadingChanged(final boolean isLoading) {
                Log.v(TAG,"Listener-onLoadingChanged...isLoading:"+isLoading);


            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                Log.v(TAG,"Listener-onPlayerStateChanged..." + playbackState);
                // Idle and ended states leave the overlay as it is.
                switch (playbackState) {
                    case ExoPlayer.STATE_BUFFERING:
                        showLoadingLayout(true);
                        break;
                    case ExoPlayer.STATE_READY:
                        showLoadingLayout(false);
                        break;
                }

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                Log.v(TAG,"Listener-onRepeatModeChanged...");
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                Log.v(TAG,"Listener-onPlayerError..." + error.toString());
                // The player is kept until the next openFile or onDestroy while the picture
                // refresh loop starts.
                showLoadingLayout(false);
                retrieveCameraImage();

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                Log.v(TAG,"Listener-onPlaybackParametersChanged...");
            }

            @Override
            public void onSeekProcessed() {

            }
        });

        mExoPlayer.setPlayWhenReady(true); //run file/link when ready to play.
    }

    /**
     * Looks up the overlay on the UI thread on each call, so callers on any thread can use it.
     * Does nothing if the layout has no loadingLayout.
     */
    private void showLoadingLayout(boolean show){
        runOnUiThread(()->{
            RelativeLayout loadingLayout = findViewById(R.id.loadingLayout);
            if(loadingLayout != null) {
                loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Runs on every socket connection, including the one started in onViewCreated, and each time
     * re-requests the stream URL.
     */
    @Override
    public void onWebsocketConnected() {
        retrieveStreamURL();
    }

    @Override
    public void onWebsocketDisconnected() {
        // A disconnect closes the screen with a message only if no player has been created yet;
        // once playback exists, it is left running.
        runOnUiThread(()->{
            if(mExoPlayer == null) {
                Toast.makeText(mActivity, R.string.something_went_wrong, Toast.LENGTH_LONG).show();
                mActivity.finish();
            }
        });
    }

    /**
     * This screen does not use the remaining client callbacks.
     */
    @Override
    public void onEntitiesAvailable(Map<String, com.zenmedor.arielacore.Entity> map) {

    }

    @Override
    public void onEntityUpdated(com.zenmedor.arielacore.Entity entity) {

    }

    @Override
    public void onServiceConnected() {

    }

    @Override
    public void onLovelaceConfigurationChanged() {

    }

    @Override
    public void onSwitchServerEvent() {
        
    }
}
