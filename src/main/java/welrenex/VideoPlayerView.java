/*
 * Builds an inflated video player view, adds it to the given container, and wires its controls to
 * the VideoView2 and to the device's music stream volume. Touches and control actions start
 * volumeHider on the executor; it refreshes the seek bar and time text through handler posts for
 * three seconds, then hides the bottom buttons and the volume bar. Button images are loaded from
 * DemoImageLoader on imageExecutor and applied on the handler's thread. The volume button toggles
 * between muting the music stream and restoring a bounded level, and the level saved at mute time
 * is what resetVolume later restores.
 */
package welrenex;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrenex.engine.CoreValues;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public class VideoPlayerView {

    private static final Logger logger = LoggerFactory.getLogger(VideoPlayerView.class);

    private final Context context;

    private final ViewGroup container;

    private final VideoView2 videoView;

    /**
     * Progress refresher and control hider shared by every listener; each run takes about three
     * seconds and holds the executor thread it runs on while it loops.
     */
    private final Runnable volumeHider;

    /**
     * True after the volume button has unmuted; it decides whether the volume bar may be shown. It
     * starts false without the actual stream volume being changed.
     */
    private volatile boolean unmuted;

    /**
     * Music stream level read at construction and again each time the volume button mutes;
     * unmuting and resetVolume restore it.
     */
    private volatile int originalVolume;

    private final Executor executor;
    /**
     * Runs the drawable loads for button images off the UI thread; their results reach the buttons
     * through handler.
     */
    private final Executor imageExecutor;
    /**
     * Every view update that must happen on its thread is posted here, including resume, pause and
     * scheduleHide.
     */
    private final Handler handler;

    private final DemoImageLoader imageSources;
    /**
     * A tenth of the music stream's max level, truncated and raised to 1 when the tenth is 0; max
     * 25 gives 2, max 5 gives 1.
     */
    private final int minVolume;

    /**
     * Half the music stream's max level, truncated: max 15 gives 7.
     */
    private final int halfMaxVolume;

    /**
     * When false, the bottom controls are kept hidden and the volume bar is never shown.
     */
    private final boolean withButtons;

    /**
     * Each of these callbacks may be null: completion, close and touch are checked before each
     * call, and the prepared listener is only installed when its callback is non-null.
     */
    private Callback2<Void, VideoPlayerView> preparedCallback;
    private Callback2<Void, VideoPlayerView> completionCallback;
    private Callback2<Void, Void> closeCallback;
    private Callback2<Void, Void> touchCallback;
    private final View rootView;
    private final int theme;
    private final ImageButton playPauseButton;

    public VideoPlayerView(final Context context, final AdConfig3 config,
                           final Uri uri, Callback2<Void, Void> playCallback, final ViewGroup container, final Handler handler, final ExecutorService service,
                           Callback2<Void, Void> closeCallback, int theme, boolean withButtons) {
        // Delegates with no prepared or completion callback and an error callback that does
        // nothing.
        this(context, config, uri, playCallback, container, handler, service, closeCallback, null, null, new Callback2<Void, Void>() {
            @Override
            public Void call(Void arg1) {
                return null;
            }
        }, theme, withButtons);
    }

    public VideoPlayerView(final Context context, final AdConfig3 config,
                           final Uri uri, Callback2<Void, Void> playCallback, final ViewGroup container, final Handler handler, final ExecutorService service,
                           Callback2<Void, Void> closeCallback, Callback2<Void, VideoPlayerView> preparedCallback, Callback2<Void, VideoPlayerView> completionCallback, Callback2<Void,Void> errorCallback, int theme, boolean withButtons) {
        this.completionCallback = completionCallback;
        this.closeCallback = closeCallback;
        this.preparedCallback = preparedCallback;
        this.container = container;
        this.handler = handler;
        this.context = context;
        this.theme = theme;
        this.withButtons = withButtons;
        // Both executors are built on the same service.
        imageExecutor = new SerialExecutor(service);
        executor = ExecutorFactory.create(service, service, 1);
        imageSources = new DemoImageLoader(config);

        VideoAdInflater rootInflater = new VideoAdInflater(config, context, theme, service);
        // Every control below is looked up by ViewIds in this inflated view, so the inflater has
        // to create all of them or the lookups yield null.
        rootView = rootInflater.createView();
        videoView = (VideoView2) rootView.findViewById(ViewIds.videoView);

        // On a playback error the error callback runs first, then a long toast is shown; returning
        // false reports the error as not handled by this listener.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                errorCallback.call(null);
                Toast.makeText(context, "ERROR WITH VIDEO", Toast.LENGTH_LONG).show();
                return false;
            }
        });

        if(preparedCallback != null){
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    preparedCallback.call(VideoPlayerView.this);
                }
            });
        }



        final ImageButton closeButton = (ImageButton) rootView.findViewById(ViewIds.closeButton);
        final TextView timeText = (TextView) rootView.findViewById(ViewIds.timeText);
        final SeekBar seekBar = (SeekBar) rootView.findViewById(ViewIds.seekBar);
        final SeekBar volumeBar = (SeekBar) rootView.findViewById(ViewIds.volumeBar);
        // The volume bar works in percent of the stream's max level.
        volumeBar.setMax(100);

        volumeBar.setVisibility(View.GONE);
        unmuted = false;

        // Without a close callback the close button is hidden and gets no listener.
        if (closeCallback == null) {
            closeButton.setVisibility(View.GONE);
        } else {
                closeButton.setOnClickListener(new View.OnClickListener() {
                // Reference time, in milliseconds since the epoch, against which the five-second
                // close delay is measured.
                private long shownAt;

                @Override
                public void onClick(View v) {
                    long ts = shownAt;
                    Runnable closerHelper = new Runnable() {
                        @Override
                        public void run() {
                            if (closeCallback != null) {
                                closeCallback.call(null);
                            }
                        }
                    };

                    long diff = System.currentTimeMillis() - ts;

                    // Within five seconds of shownAt, the player is replaced by a loading overlay
                    // and the close callback is posted for the remainder; a click 2000 ms after
                    // shownAt posts it 3000 ms later. Otherwise the callback runs at once.
                    if (diff < 5000) {
                        container.removeAllViews();
                        LoadingOverlayInflater loadInflater = new LoadingOverlayInflater(context);
                        container.addView(loadInflater.createView());
                        handler.postDelayed(closerHelper, 5000 - diff);
                    } else {
                        closerHelper.run();
                    }
                }
            });
        }
        // The bottom controls' visibility follows withButtons here and in every handler that shows
        // the controls.
        final View buttonsBottom = rootView.findViewById(ViewIds.buttonsBottom);
        logger.info("withButtons in vidplayer"+ withButtons);
        if (withButtons){
            buttonsBottom.setVisibility(View.VISIBLE);
        } else {
            buttonsBottom.setVisibility(View.GONE);
        }

        final AudioManager systemService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // minVolume and halfMaxVolume are fixed at construction from the music stream's max level,
        // so later changes to that level are not reflected.
        if((int)(systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.10) == 0 )
        {
            minVolume = 1;
        }
        else
        {
            minVolume = (int)( systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.10 );
        }

        halfMaxVolume =  (int)( systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.50 );

        originalVolume = systemService.getStreamVolume(AudioManager.STREAM_MUSIC);

        logger.info("original volume is " + originalVolume + ", minVolume=" + minVolume +", maxHalfVolume=" + halfMaxVolume);

        // Keeps the progress and time display updated for three seconds, then hides the controls.
        volumeHider = new Runnable() {

            @Override
            public void run() {
                try {

                    // Volume bar position as a percentage of the max level; level 6 of 15 gives
                    // 40.
                    int volumeToClear = (int) ((((float) systemService.getStreamVolume(AudioManager.STREAM_MUSIC)) / (systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC)))*100);
                    volumeBar.setProgress(volumeToClear);
                    long start = System.currentTimeMillis();
                    // Loops for about three seconds, sampling the position every 50 ms and posting
                    // each sample to handler; position 75000 ms of 150000 shows 1:15 and progress
                    // 50. A duration of 0 makes the float division give NaN or infinity, which the
                    // int cast turns into 0 or Integer.MAX_VALUE.
                    while (System.currentTimeMillis() < start + 3000) {
                        int pos = videoView.getCurrentPosition();
                        int duration = videoView.getDuration();
                        final int cur = pos / 1000;
                        final int minutes = cur / 60, seconds = cur % 60, st = (int) (((float) pos / duration) * 100);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                seekBar.setProgress(st);
                                timeText.setText(String.format("%d:%02d", minutes, seconds));
                            }
                        });
                        Thread.sleep(50);
                    }
                    // The controls are hidden only after the loop ends; an interrupt skips this
                    // and leaves them visible.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            buttonsBottom.setVisibility(View.GONE);
                            volumeBar.setVisibility(View.GONE);
                        }
                    });
                } catch (InterruptedException e) {
                    logger.warn("<VideoPlayer><2>, INTERRUPTED", e);
                }
            }
        };

        // Sets the source and adds the player to the container with wrap_content size on both
        // axes.
        videoView.setVideoURI(uri);
        container.addView(rootView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        );

        // Each touch reshows the controls, restarts the hider and notifies touchCallback;
        // returning false lets the video view still handle the event.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            if (withButtons){
                buttonsBottom.setVisibility(View.VISIBLE);
            } else {
                buttonsBottom.setVisibility(View.GONE);
            }


            logger.info("postdelaycheck buttonsbottom.visible ");
            if (unmuted && withButtons) {
                logger.info("postdelaycheck volumebar.visible ");
                volumeBar.setVisibility(View.VISIBLE);
            }
            if (volumeHider != null) {
                logger.info("postdelaycheck execute hider runnable");
                executor.execute(volumeHider);
            }
            if (touchCallback != null) {
                touchCallback.call(null);
            }
            return false;
            }
        });


        final ImageButton volumeButton = (ImageButton) rootView.findViewById(ViewIds.volumeButton);

        // The volume button is only visible in demo mode, though its listener is always attached.
        if (!CoreValues.isDemoMode()) {
                volumeButton.setVisibility(View.GONE);
        }
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the mute state; each icon swap loads on imageExecutor and reaches the
                // button through handler.
                unmuted = !unmuted;
                if(unmuted){
                    imageExecutor.execute(new Runnable(){
                        public void run(){
                            try {
                                final BitmapDrawable drawable = imageSources.soundOnDemoImage.get().getDrawable();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        volumeButton.setImageDrawable(drawable);
                                    }
                                });
                            } catch (AdException e) {
                                logger.error("<VideoPlayer><3>, couldn't load close", e);
                            }
                        }
                    });
                    // Unmuting restores originalVolume only when it is above minVolume and at most
                    // halfMaxVolume; otherwise the level becomes halfMaxVolume. With max 15 (min
                    // 1, half 7), 12 becomes 7, 0 or 1 becomes 7, and 5 stays 5. Flags 0 request
                    // no system volume UI or sound.
                    if (originalVolume > halfMaxVolume  || originalVolume <= minVolume ) {
                        systemService.setStreamVolume(
                                AudioManager.STREAM_MUSIC, halfMaxVolume, 0);
                    } else {
                        systemService.setStreamVolume(
                                AudioManager.STREAM_MUSIC, originalVolume, 0);
                    }
                } else {
                    imageExecutor.execute(new Runnable(){
                        public void run(){
                            try {
                                final BitmapDrawable drawable = imageSources.soundDemoImage.get().getDrawable();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        volumeButton.setImageDrawable(drawable);
                                    }
                                });
                            } catch (AdException e) {
                                logger.error("<VideoPlayer><4>, couldn't load close", e);
                            }
                        }
                    });
                    // The current level is saved before muting, so the next unmute or resetVolume
                    // returns to it.
                    originalVolume = systemService.getStreamVolume(AudioManager.STREAM_MUSIC);
                    systemService.setStreamVolume(
                            AudioManager.STREAM_MUSIC, 0, 0);
                }
                if (withButtons){
                    buttonsBottom.setVisibility(View.VISIBLE);
                } else {
                    buttonsBottom.setVisibility(View.GONE);
                }
                // After a toggle, the volume bar is shown only when unmuted with buttons enabled,
                // and the hider is restarted.
                if (unmuted && withButtons) {
                    volumeBar.setVisibility(View.VISIBLE);
                } else {
                    volumeBar.setVisibility(View.GONE);
                }
                executor.execute(volumeHider);
            }
        });
        ImageButton rewindButton = (ImageButton) rootView.findViewById(ViewIds.rewindButton);
        playPauseButton = (ImageButton) rootView.findViewById(ViewIds.playPauseButton);
        ImageButton forwardButton = (ImageButton) rootView.findViewById(ViewIds.forwardButton);

        // Rewind restarts from the beginning and always plays, so the icon switches to pause.
        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeHider != null) {
                    executor.execute(volumeHider);
                }
                imageExecutor.execute(new Runnable(){
                    public void run(){
                        try {
                            final BitmapDrawable drawable = imageSources.pauseDemoImage.get().getDrawable();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playPauseButton.setImageDrawable(drawable);
                                }
                            });
                        } catch (AdException e) {
                            logger.error("<VideoPlayer><5>, couldn't load close", e);
                        }
                    }
                });
                videoView.seekTo(0);
                videoView.start();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (volumeHider != null) {
                    executor.execute(volumeHider);
                }
                boolean isPlaying = videoView.isPlaying();
                // Skips ahead 5000 ms from the current position, so 12000 becomes 17000, and
                // resumes only if it was playing before the seek.
                videoView.seekTo(videoView.getCurrentPosition() + 5000);
                if(isPlaying) {
                    videoView.start();
                }
            }
        });

        // On completion the caller is told first; then position, seek bar and time text are reset
        // to the start, and the controls and play icon are shown again without starting playback.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (completionCallback != null){
                    completionCallback.call(VideoPlayerView.this);
                }
                videoView.seekTo(0);
                seekBar.setProgress(0);
                timeText.setText("0:00");
                if (withButtons){
                    buttonsBottom.setVisibility(View.VISIBLE);
                } else {
                    buttonsBottom.setVisibility(View.GONE);
                }
                if (unmuted && withButtons) {
                    volumeBar.setVisibility(View.VISIBLE);
                }
                imageExecutor.execute(new Runnable(){
                    public void run(){
                        try {
                            final BitmapDrawable drawable = imageSources.playDemoImage.get().getDrawable();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playPauseButton.setImageDrawable(drawable);
                                }
                            });
                        } catch (AdException e) {
                            logger.error("<VideoPlayer><6>, couldn't load close", e);
                        }
                    }
                });
                // On models named droidx the video URI is set again after completion.
                if (Build.MODEL.toLowerCase().equalsIgnoreCase("droidx") ) {
                    videoView.setVideoURI(uri);
                }
                executor.execute(new Runnable() {
                    public void run() {
                    }
                });
            }
        });

        // Toggles playback; the icon shows the action the next press will take: play while paused,
        // pause while playing.
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying()) {
                    executor.execute(new Runnable() {
                        public void run() {
                        }
                    });
                    videoView.pause();
                    imageExecutor.execute(new Runnable(){
                        public void run(){
                            try {
                                final BitmapDrawable drawable = imageSources.playDemoImage.get().getDrawable();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playPauseButton.setImageDrawable(drawable);
                                    }
                                });
                            } catch (AdException e) {
                                logger.error("<VideoPlayer><7>, couldn't load close", e);
                            }
                        }
                    });
                }
                else {
                    // Only starting playback restarts the hider; the pause branch leaves the
                    // controls as they are.
                    if (volumeHider != null) {
                        executor.execute(volumeHider);
                    }
                    imageExecutor.execute(new Runnable(){
                        public void run(){
                            try {
                                final BitmapDrawable drawable = imageSources.pauseDemoImage.get().getDrawable();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        playPauseButton.setImageDrawable(drawable);
                                    }
                                });
                            } catch (AdException e) {
                                logger.error("<VideoPlayer><8>, couldn't load close", e);
                            }
                        }
                    });
                    videoView.start();
                }
            }
        });

        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Maps the user's percentage to a stream level, truncated: max 15 at 40
                    // percent gives 6. Changes made in code, such as setProgress in volumeHider,
                    // are ignored here.
                    systemService.setStreamVolume(
                            AudioManager.STREAM_MUSIC, (int) ((systemService.getStreamMaxVolume(AudioManager.STREAM_MUSIC))* (progress / 100.0f)), 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                executor.execute(new Runnable() {
                    public void run() {
                    }
                });
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing the volume bar restarts the hider, which keeps the controls up for three
            // more seconds.
            executor.execute(volumeHider);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Converts the percentage into a position in milliseconds and updates the time
                    // text: duration 150000 at 30 percent seeks to 45000 and shows 0:45.
                    int pos = (int) (videoView.getDuration() * (progress / 100.0f));
                    videoView.seekTo(pos);
                    final int cur = pos / 1000;
                    final int minutes = cur / 60, seconds = cur % 60;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            timeText.setText(String.format("%d:%02d", minutes, seconds));
                        }
                    });
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                executor.execute(new Runnable() {
                    public void run() {
                    }
                });
                // Playback is paused while the user drags, and onStopTrackingTouch always starts
                // it again with the pause icon, even if it was paused before the drag.
                videoView.pause();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                imageExecutor.execute(new Runnable(){
                    public void run(){
                        try {
                            final BitmapDrawable drawable = imageSources.pauseDemoImage.get().getDrawable();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playPauseButton.setImageDrawable(drawable);
                                }
                            });
                        } catch (AdException e) {
                            logger.error("<VideoPlayer><9>, couldn't load close", e);
                        }
                    }
                });
                videoView.start();
                executor.execute(volumeHider);
            }
        });
    }

    // Starts playback on the handler thread, then schedules hiding of the controls.
    public void resume() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoView.start();
                scheduleHide();
            }
        });
    }

    /**
     * Sets the music stream to 0.
     */
    public void mute() {
        AudioManager systemService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Unlike the volume button, this does not record the current level, so resetVolume returns
        // to whatever originalVolume last held.
        systemService.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
    }

    /**
     * Sets the music stream back to originalVolume.
     */
    public void resetVolume() {
        AudioManager systemService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // originalVolume comes from construction or from the last mute done by the volume button.
        systemService.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
    }

    /**
     * Posts to handler and only from there submits volumeHider to the executor, so a call from any
     * thread starts the hider from the handler's thread.
     */
    public void scheduleHide() {
        // planned hiding
        if (volumeHider != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (volumeHider != null) {
                        executor.execute(volumeHider);
                    }
                }
            });
        }
    }

    public void pause() {
        // Pauses on the handler's thread, so this may be called from any thread; the play/pause
        // icon is not changed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                videoView.pause();
            }
        });
    }

    /**
     * GONE also frees the player's space in the container layout, unlike INVISIBLE.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    public void setTouchCallback(Callback2<Void, Void> touchCallback) {
        // The touch listener reads this field on every touch, so it may be set or cleared after
        // construction; null stops the notification.
        this.touchCallback = touchCallback;
    }

    public VideoView2 getVideoView() {
        return videoView;
    }
}
