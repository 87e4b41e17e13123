package welrenex;

/**
 * Ids of views built in code. One class sets an id and another finds the view by it, under
 * another name, so each group below shares one value: the first name in a group holds it and the
 * others are assigned from it.
 */
public final class ViewIds {

	private ViewIds() {
	}

	/** The root of an overlay or video layout. */
	public static final int rootId = 0x0AD10001;
	/**
	 * An alias is assigned from the first name and never given its own literal, so the names of a
	 * group cannot drift apart.
	 */
	public static final int rootLayout = rootId;

	/** The container the ad view is put into. */
	public static final int contentLayout = 0x0AD10002;
	public static final int contentId = contentLayout;
	public static final int adContainer = contentLayout;
	public static final int AD_CONTAINER = contentLayout;

	/** The close button. */
	public static final int closeButton = 0x0AD10003;
	public static final int CLOSE_BUTTON = closeButton;
	public static final int closeId = closeButton;
	public static final int videoCloseId = closeButton;

	/** The video view. */
	public static final int videoViewId = 0x0AD10004;
	public static final int videoView = videoViewId;
	public static final int VIDEO_VIEW_ID = videoViewId;

	/** The loading spinner. */
	public static final int loadingId = 0x0AD10005;

	/** The volume bar at the top of the video. */
	public static final int topSeekId = 0x0AD10006;
	/**
	 * The renderer that builds the bar and the one that finds it use different names for one view.
	 */
	public static final int volumeBar = topSeekId;

	/** The volume button above the video controls. */
	public static final int infoId = 0x0AD10007;
	public static final int volumeButton = infoId;

	/** The panel holding the video controls. */
	public static final int controlsId = 0x0AD10008;

	/** The row of rewind, play/pause and forward buttons. */
	public static final int buttonRowId = 0x0AD10009;
	public static final int buttonsBottom = buttonRowId;

	public static final int rewindId = 0x0AD1000A;
	public static final int rewindButton = rewindId;

	public static final int pauseId = 0x0AD1000B;
	public static final int playPauseButton = pauseId;

	public static final int forwardId = 0x0AD1000C;
	public static final int forwardButton = forwardId;

	/** The video's progress bar. */
	public static final int progressId = 0x0AD1000D;
	public static final int seekBar = progressId;

	/** The video's time text. */
	public static final int timeId = 0x0AD1000E;
	public static final int timeText = timeId;
}
