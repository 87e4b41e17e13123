package welrenex;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a VAST document into a {@link VastConfig}. Wrappers are followed through their
 * VASTAdTagURI (up to {@link #MAX_WRAPPER_DEPTH} levels), and the trackers of every level are
 * kept. The video media file is the one that fits the screen width best, MP4 first.
 */
public class VastParser {

	private static final Logger log = LoggerFactory.getLogger(VastParser.class);

	static final int MAX_WRAPPER_DEPTH = 5;

	private final Context context;
	private final Map<String, String> params;

	public VastParser(Context context, Map<String, String> params) {
		this.context = context;
		// A null map throws here.
		this.params = new HashMap<String, String>(params);
	}

	/**
	 * Returns null when the text is not VAST with an InLine ad (for example an empty VAST, which
	 * is how a VAST server says "no ad").
	 */
	public VastConfig parse(String vastXml) {
		VastConfig config = new VastConfig();
		// The same config collects the trackers of every wrapper level down to the InLine ad.
		return read(vastXml, config, 0) ? config : null;
	}

	private boolean read(String vastXml, VastConfig config, int depth) {
		Document doc = toDocument(vastXml);
		// Text that does not parse, or whose root is not VAST, gives false. This includes an empty
		// string.
		if (doc == null || doc.getDocumentElement() == null || !"VAST".equals(doc.getDocumentElement().getNodeName())) {
			log.info("Not a VAST document");
			return false;
		}
		// An InLine element anywhere in the document makes this level the last one; otherwise it
		// is read as a wrapper.
		boolean inline = !XmlHelper.selectNodes(doc, "InLine", null, null).isEmpty();

		// Impressions of every level are kept, wrapper levels first.
		config.impressionUrls.addAll(texts(XmlHelper.selectNodes(doc, "Impression", null, null)));
		for (Node linear : XmlHelper.selectNodes(doc, "Linear", null, null)) {
			for (Node tracking : children(XmlHelper.findChild(linear, "TrackingEvents"), "Tracking")) {
				String event = XmlHelper.getAttribute(tracking, "event");
				String url = text(tracking);
				if (event != null && url != null) {
					List<String> urls = config.trackingUrls.get(event);
					if (urls == null) {
						urls = new ArrayList<String>();
						config.trackingUrls.put(event, urls);
					}
					urls.add(url);
				}
			}
			Node videoClicks = XmlHelper.findChild(linear, "VideoClicks");
			config.clickTrackingUrls.addAll(texts(children(videoClicks, "ClickTracking")));
			// Only an InLine level sets the click-through, and the first one found stays. A
			// wrapper's ClickThrough is ignored.
			if (inline && config.clickThroughUrl == null) {
				config.clickThroughUrl = text(XmlHelper.findChild(videoClicks, "ClickThrough"));
			}
		}
		readVerifications(doc, config);

		CompanionAd companion = readCompanion(doc);
		// The InLine level's companion replaces a wrapper's companion. A wrapper's companion is
		// kept only when no earlier level set one.
		if (companion != null && (inline || config.companionAd == null)) {
			config.companionAd = companion;
		}

		if (inline) {
			// Media files are read only from the InLine level.
			readMediaFiles(doc, config);
			if ("true".equals(params.get("SHOW_LOGS"))) {
				log.info("VAST stream " + config.streamUrl + " media " + config.mediaUrl + " click " + config.clickThroughUrl);
			}
			return true;
		}

		List<String> tagUris = texts(XmlHelper.selectNodes(doc, "VASTAdTagURI", null, null));
		String tagUri = tagUris.isEmpty() ? null : tagUris.get(0);
		// parse starts at depth 0. Levels 0 to 4 may fetch, so five wrappers are followed, and the
		// sixth document must be InLine.
		if (tagUri == null || depth >= MAX_WRAPPER_DEPTH) {
			log.info("VAST without InLine ad");
			return false;
		}
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Connection", "close");
			// A bad URL or a failed fetch ends the chain with false, so parse returns null.
			return read(HttpFetcher.fetch(new URL(tagUri), headers), config, depth + 1);
		} catch (Exception e) {
			log.error("Couldn't follow VAST wrapper " + tagUri, e);
			return false;
		}
	}

	private void readMediaFiles(Document doc, VastConfig config) {
		// Without a context the width is 0, so among equal types the narrowest file wins.
		int screenWidth = context == null ? 0 : context.getResources().getDisplayMetrics().widthPixels;
		Node bestVideo = null;
		for (Node mediaFile : XmlHelper.selectNodes(doc, "MediaFile", null, null)) {
			String type = XmlHelper.getAttribute(mediaFile, "type");
			// Media files with empty text are skipped.
			if (text(mediaFile) == null) {
				continue;
			}
			// The first audio file wins. A file without a type is treated as video.
			if (type != null && type.startsWith("audio/")) {
				if (config.mediaUrl == null) {
					config.mediaUrl = text(mediaFile);
				}
			} else if (type == null || type.startsWith("video/")) {
				if (bestVideo == null || better(mediaFile, bestVideo, screenWidth)) {
					bestVideo = mediaFile;
				}
			}
		}
		// This is null when the ad has no usable video file.
		config.streamUrl = text(bestVideo);
		// The first NonLinear that has a StaticResource gives the image, and later ones are
		// ignored.
		for (Node nonLinear : XmlHelper.selectNodes(doc, "NonLinear", null, null)) {
			String image = text(XmlHelper.findChild(nonLinear, "StaticResource"));
			if (image != null) {
				config.fallbackUrl = image;
				break;
			}
		}
	}

	/** MP4 wins over other types; between equals, the width nearer the screen's. */
	private static boolean better(Node candidate, Node best, int screenWidth) {
		boolean candidateMp4 = "video/mp4".equals(XmlHelper.getAttribute(candidate, "type"));
		boolean bestMp4 = "video/mp4".equals(XmlHelper.getAttribute(best, "type"));
		if (candidateMp4 != bestMp4) {
			return candidateMp4;
		}
		Integer cw = XmlHelper.getIntAttribute(candidate, "width");
		Integer bw = XmlHelper.getIntAttribute(best, "width");
		// A file with a width beats one without. When neither has a width, the current best stays.
		if (cw == null || bw == null) {
			return bw == null && cw != null;
		}
		// On a 1080 px screen, |1280-1080| = 200 beats |720-1080| = 360, so the 1280 file wins. A
		// tie keeps the earlier file.
		return Math.abs(cw - screenWidth) < Math.abs(bw - screenWidth);
	}

	private static CompanionAd readCompanion(Document doc) {
		// The first companion with a resource wins. A StaticResource is preferred over an
		// IFrameResource.
		for (Node companion : XmlHelper.selectNodes(doc, "Companion", null, null)) {
			String resource = text(XmlHelper.findChild(companion, "StaticResource"));
			if (resource == null) {
				resource = text(XmlHelper.findChild(companion, "IFrameResource"));
			}
			if (resource == null) {
				continue;
			}
			return new CompanionAd(resource, text(XmlHelper.findChild(companion, "CompanionClickThrough")),
					texts(children(companion, "CompanionClickTracking")),
					XmlHelper.getIntAttribute(companion, "width"), XmlHelper.getIntAttribute(companion, "height"));
		}
		return null;
	}

	private static void readVerifications(Document doc, VastConfig config) {
		for (Node verification : XmlHelper.selectNodes(doc, "Verification", null, null)) {
			// Verifications are kept even with missing parts; getVerificationsXml filters them.
			config.adVerifications.add(new VastConfig.AdVerification(text(XmlHelper.findChild(verification, "JavaScriptResource")),
					XmlHelper.getAttribute(verification, "vendor"), text(XmlHelper.findChild(verification, "VerificationParameters"))));
			for (Node tracking : children(XmlHelper.findChild(verification, "TrackingEvents"), "Tracking")) {
				if ("verificationNotExecuted".equals(XmlHelper.getAttribute(tracking, "event")) && text(tracking) != null) {
					config.notExecutedTrackers.add(text(tracking));
				}
			}
		}
	}

	private static Document toDocument(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references stay in the tree as nodes instead of being replaced by their text.
			factory.setExpandEntityReferences(false);
			// Whitespace before an XML declaration would make the parse fail, so the text is
			// trimmed. A null text throws and ends up as null.
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.trim())));
		} catch (Exception e) {
			log.error("Couldn't parse VAST", e);
			return null;
		}
	}

	/** The element's whole text (CDATA included), trimmed; null when empty or no node. */
	private static String text(Node node) {
		if (node == null || node.getTextContent() == null) {
			return null;
		}
		String text = node.getTextContent().trim();
		return text.isEmpty() ? null : text;
	}

	/** The direct children of that name; empty when there is no parent. */
	private static List<Node> children(Node parent, String name) {
		List<Node> nodes = XmlHelper.findChildren(parent, name, null, null);
		return nodes == null ? new ArrayList<Node>() : nodes;
	}

	private static List<String> texts(List<Node> nodes) {
		List<String> result = new ArrayList<String>();
		if (nodes != null) {
			for (Node node : nodes) {
				String text = text(node);
				if (text != null) {
					result.add(text);
				}
			}
		}
		return result;
	}
}
