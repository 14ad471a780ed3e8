/*
 * Shows one advertisement as a screen. On entry it asks an ad server for a reply of "ad.key:
 * value" header lines and stores them as properties. It then downloads an image on a loader
 * thread, shows wrapped text, or leaves at once when the request failed or nothing usable came
 * back. The flags failed, ready and done are shared by onEnter, run, paint and the input handlers:
 * failed or ready mean there is no ad to show, and done makes update, paint, onKeyPress and
 * onPress do nothing after leaving. In timed mode, update runs a countdown on the right softkey
 * before the final softkeys appear.
 */
import app.ui.core.MidletBase;
import app.ui.core.Screen;
import app.ui.core.TextUtils;
import app.ui.widget.Downloader;
import app.ui.widget.TextWidget;
import app.ui.widget.ValueListener;
import app.markup.dom.Element;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AdBanner implements ValueListener, Screen, Runnable {

	/**
	 * Ad type sent as adt; when the node has no ad-type attribute it becomes "a" for timed screens
	 * and "t" otherwise.
	 */
	private String adType = "";
	/**
	 * Set when the ad request or the image download fails; paint and input then ignore the ad, and
	 * if it is already set at onEnter's final check, fallbackView is shown.
	 */
	private boolean failed = false;
	/**
	 * Set once onEnter has navigated away; update, paint, onKeyPress and onPress return at once
	 * while it is true.
	 */
	private boolean done = false;
	/**
	 * Starts true and is cleared only when the reply holds a click URL plus an image or text;
	 * while true there is nothing to display.
	 */
	private boolean ready = false;
	private boolean timed = false;
	/**
	 * False when the node's draw attribute contains "false" in any letter case; the image then
	 * loads on the calling thread and paint draws nothing.
	 */
	private boolean drawEnabled;
	
	/**
	 * TextWidget for text ads on untimed screens; when present it is moved, updated and painted in
	 * place of the built-in text box.
	 */
	private Screen nestedAd = null;
	private String fontName = null;
	
	private String imageUrl = null;
	private String beaconUrl = null;
	private String textContent = null;
	private String clickUrl = null;
	private String waitLabel = null;
	private String leftSoftkeyLabel = null;
	private String rightSoftkeyLabel = null;
	private int leftSoftkeyView;
	private int rightSoftkeyView;

	private boolean loading = false;
	private boolean clickable = false;

	private int waitTime = 0;
	/**
	 * The background color fills the whole area on timed screens, the box color on untimed ones.
	 */
	private int backgroundColor;
	private int boxColor;
	private int fontColor;

	/**
	 * Text of ad.text wrapped to the box width, computed on the first text paint and cached until
	 * the next onEnter.
	 */
	private String[] wrappedLines = null;
	private Image image = null;

	/**
	 * Shared by all instances and sent as hit; it grows by one after each non-null server
	 * response.
	 */
	private static int requestCount = 1;
	private static String customData = "";

	/**
	 * View shown when the ad request fails, unless it equals NO_VIEW.
	 */
	private static int fallbackView = MidletBase.DEFAULT_TIME;

	private int boundsY;
	private int boundsX;
	private int boundsHeight;
	private int boundsWidth;
	private Thread loaderThread;

	/**
	 * Download percentage from onChange; paint shows the loading string while it is zero or less
	 * and "N%" after that.
	 */
	private int progress;

	/**
	 * Milliseconds counted so far in timed mode; -1 marks that the countdown has finished and the
	 * final softkeys are set.
	 */
	private int elapsedTime;

	/**
	 * Only on timed screens: installs the final softkey labels and views after the countdown,
	 * using property strings when a label is empty.
	 */
	private void showSoftkeys() {
		if (!timed) {
			return;
		}
		String lsk = leftSoftkeyLabel;
		if ((lsk == null) || (lsk.length() == 0)) {
			lsk = MidletBase.getProperty("sys.str.select");
		}
		MidletBase.setLeftSoftkeyView(leftSoftkeyView);
		MidletBase.setLeftSoftkeyLabel(lsk, false);
		MidletBase.setSoftkeyMode(1);
		// A clickable ad's right softkey has no view because onKeyPress quits on it; otherwise the
		// right softkey is set only when a right view was configured.
		if (clickable) {
			MidletBase.setRightSoftkeyView(MidletBase.NO_VIEW);
			String rsk = rightSoftkeyLabel;
			if ((rsk == null) || (rsk.length() == 0)) {
				rsk = MidletBase.getProperty("sys.str.exit");
			}
			MidletBase.setRightSoftkeyLabel(rsk);
		} else {
			String rsk = rightSoftkeyLabel;
			if (rightSoftkeyView != MidletBase.NO_VIEW) {
				if ((rsk == null) || (rsk.length() == 0)) {
					rsk = MidletBase.getProperty("sys.str.continue");
				}
				MidletBase.setRightSoftkeyView(rightSoftkeyView);
				MidletBase.setRightSoftkeyLabel(rsk);
			}
		}
	}

	/**
	 * Builds one query parameter from a property, e.g. buildParam("l", "sys.lang") with sys.lang
	 * "en" gives "&l=en"; a missing property gives "&l=". The value is URL-encoded.
	 */
	private static String buildParam(String paramName, String sourceKey) {
		String value = MidletBase.getProperty(sourceKey);
		if (value == null) {
			value = "";
		}
		return "&" + paramName + "=" + MidletBase.urlEncode(value);
	}

	// Stores each "ad.* key: value" line as a property until an empty line; returns the first key stored.
	private static String parseHeaders(String headers) {
		String first = null;
		headers = headers.trim();
		int end = headers.indexOf("\n");
		if (end <= -1) {
			end = headers.length();
		}
		String line = headers.substring(0, end);
		while (line.length() > 0) {
			int sep = line.indexOf(":");
			// A key needs a colon at index 1 or later; lines without one get an empty key and are
			// skipped, as are keys lacking the "ad." prefix or equal to it.
			String key = (sep >= 1) ? line.substring(0, sep).trim() : "";
			if (key.startsWith("ad.") && key.length() > 3) {
				MidletBase.setProperty(
						key,
						line.substring(sep + 1, line.length()).trim(),
						false);
				if (first == null) {
					first = key;
				}
			}
			int next = headers.indexOf("\n", end + 1);
			if (next <= -1) {
				next = headers.length();
			}
			// Two newlines in a row, or the end of the text, give an empty line and end the loop,
			// so parsing stops at the first blank line. E.g. "ad.img: a\nad.url: b\n\nbody" stores
			// ad.img and ad.url and returns "ad.img".
			if (next <= end + 1) {
				line = "";
			} else {
				line = headers.substring(end + 1, next);
			}
			end = next;
		}
		return first;
	}

	/**
	 * Runs the whole ad request synchronously on entry; the bounds from setBounds are sent as w
	 * and h and used for the text widget, so they must be set before this call.
	 */
	public final void onEnter(int viewId, int previousViewId, Element node,
			boolean timed) {
		MidletBase.setBlocking(true);
		image = null;
		imageUrl = null;
		textContent = null;
		clickUrl = null;
		ready = true;
		this.timed = timed;
		done = false;
		clickable = false;
		wrappedLines = null;

		loaderThread = null;
		loading = false;

		adType = MidletBase.getAttribute(node, "ad-type");
		if ((adType == null) || (adType.length() == 0)) {
			if (timed) {
				adType = "a";
			} else {
				adType = "t";
			}
		}
        
		String value = MidletBase.getAttribute(node, "draw");
		drawEnabled = true;
		if ((value != null) && (value.toLowerCase().indexOf("false") >= 0)) {
			drawEnabled = false;
		}
        
		fontName = MidletBase.getAttribute(
				node, "font");
		if ((fontName != null) && (fontName.length() == 0)) {
			fontName = null;
		}

		// Clearing these keys first keeps values from an earlier reply from being read back when
		// the new reply leaves them out.
		failed = false;
		MidletBase.setProperty("ad.beacon", "", true);
		MidletBase.setProperty("ad.img", "", true);
		MidletBase.setProperty("ad.text", "", true);
		MidletBase.setProperty("ad.url", "", true);
		MidletBase.setProperty("ad.madi", "", true);
		MidletBase.setProperty("ad.time", "", true);
		MidletBase.setProperty("ad.lsk-label", "", true);
		MidletBase.setProperty("ad.rsk-label", "", true);
		MidletBase.setProperty("ad.lsk-view", "", true);
		MidletBase.setProperty("ad.rsk-view", "", true);
		MidletBase.setProperty("ad.bg-color", "", true);
		MidletBase.setProperty("ad.box-color", "", true);
		MidletBase.setProperty("ad.font-color", "", true);
		MidletBase.setProperty("ad.force-click", "", true);
		// Request URL: app id, request count, adm=f for timed and e for untimed, device and build
		// properties, ad type, area size and the encoded customData.
		String url = MidletBase.getProperty("url.ad-server") + "?app=" + MidletBase.appId + "&hit="
				+ requestCount + "&adm="
				+ (timed ? "f" : "e");
		url += buildParam("uid", "sys.uid");
		url += buildParam("aid", "sys.aid");
		url += buildParam("mid", "sys.mid");
		url += buildParam("v", "sys.version");
		url += buildParam("bld", "sys.build");
		url += buildParam("l", "sys.lang");
		url += "&adt=" + adType;
		url += "&w=" + this.boundsWidth;
		url += "&h=" + this.boundsHeight;
		url += "&cus=" + MidletBase.urlEncode(customData);
		if (url != null && url.length() > 0) {
			try {
				byte[] resp = Downloader.download(url, null);
				if (resp == null) {
					failed = true;
				} else {
					requestCount++;
					String reply = new String(resp);
					// A reply without any colon counts as no ad: nothing is parsed and ready stays
					// true.
					if (reply.indexOf(":") == -1) {
					} else {
						parseHeaders(reply);
						imageUrl = MidletBase.getProperty("ad.img");
						beaconUrl = MidletBase.getProperty("ad.beacon");
						textContent = MidletBase.getProperty("ad.text");
						clickUrl = MidletBase.getProperty("ad.url");
						MidletBase.getIntProperty("ad.madi", 0);
						waitTime = MidletBase.getIntProperty("ad.time", 0);
						waitLabel = MidletBase.getPropertyOrDefault("ad.wait-label", "");
						leftSoftkeyLabel = MidletBase.getPropertyOrDefault(
								"ad.lsk-label", MidletBase.getDefaultLeftLabel());
						rightSoftkeyLabel = MidletBase.getPropertyOrDefault(
								"ad.rsk-label", MidletBase.getDefaultRightLabel());
						leftSoftkeyView = MidletBase.getIntProperty(
								"ad.lsk-view",
								MidletBase.getDefaultLeftView());
						rightSoftkeyView = MidletBase.getIntProperty(
								"ad.rsk-view",
								MidletBase.getDefaultRightView());
						// A background of -1 paints as white, because Graphics.setColor keeps only
						// the low 24 bits.
						backgroundColor = MidletBase.getIntProperty("ad.bg-color",
								-1);
						boxColor = MidletBase.getIntProperty("ad.box-color",
								0xFECC81);
						fontColor = MidletBase.getIntProperty("ad.font-color",
								0x677696);
						MidletBase.setProperty("ad.bg-color",
								"" + backgroundColor, false);
						MidletBase.setProperty("ad.box-color", "" + boxColor,
								false);
						MidletBase.setProperty("ad.font-color", "" + fontColor,
								false);
	
						// Any value containing "on" makes the ad clickable, which turns the right
						// softkey into a quit key once the countdown ends.
						String force = MidletBase.getPropertyOrDefault("ad.force-click",
								"");
						if (force.indexOf("on") != -1) {
							clickable = true;
						}
					}
				}
			} catch (Exception e) {
				failed = true;
			}
		}

		ready = true;

		loading = false;
		progress = 0;

		nestedAd = null;

		// An ad is shown only when it has a click URL plus an image or text; the image case sets
		// loading so paint shows progress while loaderThread works.
		if ((clickUrl != null) && (clickUrl.length() > 0)) {
			if ((imageUrl != null) && (imageUrl.length() > 0)) {
				loading = true;
				ready = false;
				loaderThread = new Thread(this);
				// Without drawing, run executes on this thread, so failed is already known at the
				// check below; a started thread may set it later.
				if (drawEnabled) {
					loaderThread.start();
				} else {
					loaderThread.run();
				}
			} else if ((textContent != null) && (textContent.length() > 0)) {
				ready = false;
	            // Timed text ads are drawn by paint's own wrapped box; untimed ones use a
	            // TextWidget fitted to the bounds.
	            if (!timed) {
					String fontN = fontName;
					if (fontN == null) {
						fontN = "";
					}
					nestedAd = TextWidget.create(textContent, boundsX, boundsY, boundsWidth, boundsHeight, true, false, fontN, fontColor, "center", "center");
				}
			}
		}

		// Both no-ad outcomes leave the screen at once: failure goes to fallbackView, an empty
		// reply to the configured right softkey view.
		if (failed) {
			if (!done) {
				if (fallbackView != MidletBase.NO_VIEW) {
					MidletBase.showView(fallbackView, false);
				}
				done = true;
			}
			return;
		} else if (ready) {
			if (!done) {
				if (rightSoftkeyView != MidletBase.NO_VIEW) {
					MidletBase.showView(rightSoftkeyView, false);
				}
				done = true;
			}
			return;
		}

		// Reached only with an ad to show: softkeys are set (timed screens only) and the countdown
		// starts from zero.
		showSoftkeys();
		elapsedTime = 0;
	}

	public final void moveBy(int deltaX, int deltaY) {
		boundsX += deltaX;
		boundsY += deltaY;
		if (nestedAd != null) {
			nestedAd.moveBy(deltaX, deltaY);
		}
	}

	public final void setBounds(int x, int y, int w, int h) {
		this.boundsX = x;
		this.boundsY = y;
		this.boundsWidth = w;
		this.boundsHeight = h;
	}

	/**
	 * Ends the blocking mode that onEnter switched on.
	 */
	public final void onVisibility(boolean active) {
		MidletBase.setBlocking(false);
	}

	/**
	 * One tick of the timed countdown; nothing happens once done is set.
	 */
	public final void update() {
		if (done) {
			return;
		}
		if (timed && elapsedTime != -1) {
			if (elapsedTime >= waitTime) {
				showSoftkeys();
				elapsedTime = -1;
			} else {
				// Remaining seconds for the label: waitTime 5000 with elapsed 4100 gives 900/1000
				// + 1 = 1, and with elapsed 0 gives 6.
				long secondsLeft = ((waitTime - elapsedTime) / 1000) + 1;
				MidletBase.setRightSoftkeyLabel((waitLabel + " [ " + secondsLeft + " ]"));
				// The right softkey has no view during the countdown; each call adds
				// A_TICK_INTERVAL, so the count advances only as update is called.
				MidletBase.setRightSoftkeyView(MidletBase.NO_VIEW);
				elapsedTime += MidletBase.A_TICK_INTERVAL;
			}
		}

		if (nestedAd != null) {
			nestedAd.update();
		}
	}

	public final void onKeyPress(int keyCode, int gameAction) {
		if (done) {
			return;
		}
		// The right softkey quits only for a clickable timed ad after its countdown, matching the
		// exit label set by showSoftkeys.
		if (timed &&
				clickable && elapsedTime == -1
				&& keyCode == MidletBase.KEY_RIGHT_SOFT) {
			MidletBase.quit();
		}
		if (failed) {
		} else if (ready) {
		} else {
			// With an ad shown, the left softkey or FIRE opens the ad.url property, which holds
			// the same value onEnter read into clickUrl, then quits.
			if (keyCode == MidletBase.KEY_LEFT_SOFT
					|| gameAction == Canvas.FIRE) {
				MidletBase.openUrl(MidletBase.getProperty("ad.url"));
				MidletBase.quit();
			}
		}
	}

	public final void onKeyRelease(int keyCode, int gameAction) {
	}

	public final void paint(Graphics g) {
		if (done) {
			return;
		}
		if (failed) {
		} else if (ready) {
		} else {
			if (!drawEnabled) {
				return;
			}
			if (timed) {
				g.setColor(backgroundColor);
			} else {
				g.setColor(boxColor);
			}
			g.fillRect(boundsX, boundsY, boundsWidth, boundsHeight);
			g.setColor(fontColor);
			Font font = null;
			if (fontName == null) {
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM);
			} else {
				font = MidletBase.getFontByName(fontName);
			}
			g.setFont(font);
			// The text box is three quarters of the width, but at least 120 when the area is wider
			// than 120: width 128 gives 96, raised to 120; width 240 gives 180.
			int boxWidth = boundsWidth - (boundsWidth >> 2);
			if ((boxWidth < 120) && (boundsWidth > 120)) {
				boxWidth = 120;
			}

			if (loading || (image != null)) {
				if (loading) {
					// While loading, the loading string shows until the first progress report,
					// then the percentage; after loading, the image is centered.
					if (progress <= 0) {
						g.drawString(MidletBase.getProperty("sys.str.loading"),
								boundsX + (boundsWidth >> 1),
								boundsY + (boundsHeight >> 1)
										- (g.getFont().getHeight() >> 1),
								Graphics.HCENTER | Graphics.TOP);
					} else {
						g
								.drawString(
										"" + progress + "%",
										boundsX + (boundsWidth >> 1),
										boundsY
												+ (boundsHeight >> 1)
												- (g.getFont().getHeight() >> 1),
										Graphics.HCENTER | Graphics.TOP);
					}
				} else {
					g.drawImage(image, boundsX + (boundsWidth >> 1), boundsY
							+ (boundsHeight >> 1), Graphics.VCENTER
							| Graphics.HCENTER);
				}
			} else {
				if ((textContent != null) && (textContent.length() > 0)) {
					if (nestedAd != null) {
						nestedAd.paint(g);
						return;
					}
					// Wrapping uses the ad.text property, which holds the same text as
					// textContent.
					if (wrappedLines == null) {
						wrappedLines = TextUtils
								.wrapText(MidletBase.getProperty("ad.text"),
										boxWidth, font);
					}

					// Each line takes the font height plus 1 pixel, and the block is centered
					// vertically, e.g. 3 lines of height 15 in an area from 0 to 100 start at 50 -
					// 24 = 26.
					int lineY = (boundsY + boundsHeight / 2)
							- ((wrappedLines.length * (font.getHeight() + 1)) / 2);

					g.setColor(boxColor);
					// The box is filled and then outlined, reaching 2 pixels past the text width
					// on each side and 4 above and below the block.
					g.fillRect(boundsX + (boundsWidth - boxWidth) / 2 - 2, lineY - 4,
							boxWidth + 4, (font.getHeight() + 1)
									* wrappedLines.length + 8);
					g.setColor(fontColor);
					g.drawRect(boundsX + (boundsWidth - boxWidth) / 2 - 2, lineY - 4,
							boxWidth + 4, (font.getHeight() + 1)
									* wrappedLines.length + 8);
					for (int i = 0; i < wrappedLines.length; i++) {
						if (wrappedLines[i] != null) {
							g.setColor(fontColor);
							g.drawString(wrappedLines[i], boundsX
									+ (boundsWidth >> 1), lineY,
									Graphics.TOP | Graphics.HCENTER);
						}
						lineY += (font.getHeight() + 1);
					}
				}
			}
		}
	}

	public final void onRelease(int x, int y) {
	}

	/**
	 * A touch strictly inside the area, edges excluded, acts as a left softkey press and so opens
	 * the ad.
	 */
	public final void onPress(int x, int y) {
		if (done) {
			return;
		}
		if (failed) {
		} else if (ready) {
		} else {
			if ((x > boundsX) && (y > boundsY)
					&& (x < boundsX + boundsWidth)
					&& (y < boundsY + boundsHeight)) {
				MidletBase.clickFeedback();
				onKeyPress(MidletBase.KEY_LEFT_SOFT,
						Canvas.KEY_NUM5);
			}
		}
	}

	public final void onDrag(int x, int y) {
	}

	/**
	 * Ends the loading state on commit; run also clears it when the download returns.
	 */
	public final void onCommit(int result) {
		loading = false;
	}

	/**
	 * run passes this object to Downloader.download as its listener; the percentage stored here is
	 * what paint shows while loading.
	 */
	public final void onChange(int percentage) {
		progress = percentage;
	}

	/**
	 * Loader body: fires the beacon URL first with errors ignored, then downloads and decodes the
	 * image; a null result or an exception sets failed.
	 */
	public final void run() {
		byte[] loaded = null;
		try {
			if (beaconUrl != null && beaconUrl.length() > 0) {
				Downloader.download(beaconUrl, null);
			}
		} catch (Exception e) {
		}

		try {
			loaded = Downloader.download(imageUrl, this);
			if (loaded != null) {
				image = MidletBase.createImage(
						imageUrl, loaded, false);
			} else {
				failed = true;
			}
		} catch (Exception e) {
			failed = true;
		}

		// Progress 100 and loading false switch paint from the progress text to the image, or to
		// nothing if failed.
		progress = 100;
		loading = false;

	}

}
