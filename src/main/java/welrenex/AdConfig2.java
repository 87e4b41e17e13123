package welrenex;

import com.mintegral.msdk.out.Campaign;
import com.mintegral.msdk.out.MtgNativeHandler;

/**
 * The values of one loaded Mintegral native campaign, with the native handler that loaded it, so
 * the views it is shown in can be registered for its clicks.
 * <p>
 * The campaign's app name is the title, its description the description and its call to action
 * (campaign.getAdCall()) the click text; MintegralAdNetwork reads them under the campaign's names
 * (getAppName, getAppDesc, getHandler), the presenters under the native asset names (getTitle,
 * getDescription, getClickUrl, getNativeHandle).
 */
public final class AdConfig2 {

	private final String imageUrl;
	private final String title;
	private final String description;
	private final String callToAction;
	private final String iconUrl;
	private final MtgNativeHandler handler;
	private final Campaign campaign;

	public AdConfig2(String imageUrl, String title, String description, String callToAction, String iconUrl,
			MtgNativeHandler handler, Campaign campaign) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.description = description;
		this.callToAction = callToAction;
		this.iconUrl = iconUrl;
		this.handler = handler;
		this.campaign = campaign;
	}

	/** The main image; "" when the campaign has none. */
	public String getImageUrl() {
		return imageUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getTitle() {
		return title;
	}

	/** Same as {@link #getTitle()}. */
	public String getAppName() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	/** Same as {@link #getDescription()}. */
	public String getAppDesc() {
		return description;
	}

	/** The campaign's call to action. */
	public String getClickUrl() {
		return callToAction;
	}

	/** The handler the campaign was loaded with; views registered on it report clicks. */
	public MtgNativeHandler getNativeHandle() {
		return handler;
	}

	/** Same as {@link #getNativeHandle()}. */
	public MtgNativeHandler getHandler() {
		return handler;
	}

	public Campaign getCampaign() {
		return campaign;
	}
}
