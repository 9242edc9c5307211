/*
 * Holds per-item display and link attributes, mostly strings, filled from short-key maps by
 * applyFromMap. Each key sets its field only when present, so repeated calls layer updates: a
 * later map changes only the keys it carries and leaves the rest as they were. The symbol key is
 * not read from the map; SnapshotParser sets it through the package-private setter. A few
 * predicates interpret stored values: isPageEnabled, hasFreePageUrl and getClickTypeCode. The copy
 * constructor takes over every field and is used when an Account is copied.
 */
package app.fix;

import app.color.Color2;
import app.core.AppLog;
import app.core.NumberFormats;
import messages.FieldMap;
import messages.fields.FixTag;

import java.util.Map;

public class ItemAttributes {
	public String getSymbolKey() {
		return symbolKey;
	}

	public String getClickUrl() {
		return clickUrl;
	}

	public String getBackupClickUrl() {
		return backupClickUrl;
	}

	public String getCode() {
		return code;
	}

	public String getFullUpdateLink() {
		return fullUpdateLink;
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public String getFreePageUrl() {
		return freePageUrl;
	}

	public String getMoreVideosUrl() {
		return moreVideosUrl;
	}

	public String getApplyUrl() {
		return applyUrl;
	}

	public String getClickBannerUrl() {
		return clickBannerUrl;
	}

	public boolean isPageEnabled() {
		// Requires both the cs flag and a pageUrl that hasValue accepts, that is, one whose
		// tryParseDouble result AppLog.isNullOrUnset does not reject.
		return cookieSupported && hasValue(pageUrl);
	}

	public String getSmallImageUrl() {
		return smallImageUrl;
	}

	public String getMainImageUrl() {
		return mainImageUrl;
	}

	public String getExtraLinkUrl() {
		return extraLinkUrl;
	}

	public String getNewsLinkUrl() {
		return newsLinkUrl;
	}

	public String getReplayUrl() {
		return replayUrl;
	}

	public String getIdToken() {
		return idToken;
	}

	public String getGoalTrackingUrl() {
		return goalTrackingUrl;
	}

	public String getGameVideoUrl() {
		return gameVideoUrl;
	}

	public String getAdUrl() {
		return adUrl;
	}

	public boolean isTracked() {
		return tracked;
	}

	///////////////////////////////////////////////////////// SetterS //////////////////////////////////////////////////////////////////

	void setSymbolKey(String symbolKey) {
		this.symbolKey = symbolKey;
	}

	private void setClickUrl(String clickUrl) {
		this.clickUrl = clickUrl;
	}

	private void setBackupClickUrl(String backupClickUrl) {
		this.backupClickUrl = backupClickUrl;
	}

	private void setCode(String code) {
		this.code = code;
	}

	private void setFullUpdateLink(String fullUpdateLink) {
		this.fullUpdateLink = fullUpdateLink;
	}

	private void setDayPlotUrl(String dayPlotUrl) {
		this.dayPlotUrl = dayPlotUrl;
	}

	private void setDayPlotThumbUrl(String dayPlotThumbUrl) {
		this.dayPlotThumbUrl = dayPlotThumbUrl;
	}

	private void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}

	private void setFreePageUrl(String freePageUrl) {
		this.freePageUrl = freePageUrl;
	}

	private void setMoreVideosUrl(String moreVideosUrl) {
		this.moreVideosUrl = moreVideosUrl;
	}

	private void setApplyUrl(String applyUrl) {
		this.applyUrl = applyUrl;
	}

	private void setClickBannerUrl(String clickBannerUrl) {
		this.clickBannerUrl = clickBannerUrl;
	}

	private void setCookieSupported(boolean cookieSupported) {
		this.cookieSupported = cookieSupported;
	}

	private void setSmallImageUrl(String smallImageUrl) {
		this.smallImageUrl = smallImageUrl;
	}

	private void setMainImageUrl(String mainImageUrl) {
		this.mainImageUrl = mainImageUrl;
	}

	private void setExtraLinkUrl(String extraLinkUrl) {
		this.extraLinkUrl = extraLinkUrl;
	}

	private void setNewsLinkUrl(String newsLinkUrl) {
		this.newsLinkUrl = newsLinkUrl;
	}

	private void setReplayUrl(String replayUrl) {
		this.replayUrl = replayUrl;
	}

	private void setIdToken(String idToken) {
		this.idToken = idToken;
	}

	private void setGoalTrackingUrl(String goalTrackingUrl) {
		this.goalTrackingUrl = goalTrackingUrl;
	}

	private void setGameVideoUrl(String gameVideoUrl) {
		this.gameVideoUrl = gameVideoUrl;
	}

	private void setAdUrl(String adUrl) {
		this.adUrl = adUrl;
	}

	private void setMonetized(boolean monetized) {
		this.monetized = monetized;
	}

	/**
	 * True picks dayPlotUrl and false picks dayPlotThumbUrl; either is null until a map carrying
	 * dpl or dplt has been applied.
	 */
	public String pickDayPlotUrl(boolean useDdayPlot) {
		return useDdayPlot ? dayPlotUrl : dayPlotThumbUrl;
	}

	/**
	 * A present key overwrites its field even when the value is empty; absent keys leave fields as
	 * they were, so an empty map changes nothing except as noted for mi.
	 */
	public void applyFromMap(Map<String, String> fields) {
		String value;

		value = fields.get("cl");
		if (value != null) setClickUrl(value);

		value = fields.get("bcl");
		if (value != null) setBackupClickUrl(value);

		value = fields.get("c");
		if (value != null) setCode(value);

		value = fields.get("p");
		if (value != null) setPageUrl(value);

		value = fields.get("fp");
		if (value != null) setFreePageUrl(value);

		value = fields.get("mv");
		if (value != null) setMoreVideosUrl(value);

		value = fields.get("ap");
		if (value != null) setApplyUrl(value);

		value = fields.get("cb");
		if (value != null) setClickBannerUrl(value);

		value = fields.get("fupl");
		if (value != null) setFullUpdateLink(value);

		value = fields.get("dpl");
		if (value != null) setDayPlotUrl(value);

		value = fields.get("dplt");
		if (value != null) setDayPlotThumbUrl(value);

		value = fields.get("cs");
		// cs is the only key here that is converted, through FixTag.fromFlag, instead of being
		// stored as text.
		if (value != null) setCookieSupported(FixTag.fromFlag(value));

		value = fields.get("a");
		if (value != null) setAdUrl(value);

		value = fields.get("rpl");
		if (value != null) setReplayUrl(value);

		value = fields.get("nl");
		if (value != null) setNewsLinkUrl(value);

		value = fields.get("el");
		if (value != null) setExtraLinkUrl(value);

		value = fields.get("mm");
		if (value != null) setMainImageUrl(value);

		value = fields.get("sm");
		if (value != null) setSmallImageUrl(value);

		value = fields.get("idt");
		if (value != null) setIdToken(value);

		value = fields.get("gt");
		if (value != null) setGoalTrackingUrl(value);

		value = fields.get("gv");
		if (value != null) setGameVideoUrl(value);

		// mi is looked up without a presence check and converted by FieldMap.toBoolean; monetized
		// changes only when that conversion gives a non-null result.
		value = fields.get("mi");
		Boolean tmp = FieldMap.toBoolean(value);
		if (tmp != null) setMonetized(tmp);

		// Sticky: any map carrying a t key, whatever its value, sets tracked, and a later map
		// without t never clears it.
		tracked = tracked || fields.get("t") != null;
	}

	///////////////////////////////////////////////////////// other methods //////////////////////////////////////////////////////////////////

	public static boolean hasValue(String value) {
		// A value counts only if NumberFormats.tryParseDouble's result passes
		// AppLog.isNullOrUnset.
		return !AppLog.isNullOrUnset(NumberFormats.tryParseDouble(value));
	}

	public boolean hasFreePageUrl() {
		String freePageUrl = this.freePageUrl;
		// For example "12" gives true, while "0", "-1", empty and null give false;
		// SnapshotParser.getActiveItems uses a looser test that does not exclude a leading minus
		// sign.
		return AppLog.isNotEmpty(freePageUrl) && !freePageUrl.equals("0") && !freePageUrl.startsWith("-");
	}

	public int getClickTypeCode() {
		// clickUrl is read as a hex colour through Color2.parseHex; null or empty falls back to
		// Color2.GRAY.
		return AppLog.isNotEmpty(clickUrl) ? Color2.parseHex(clickUrl) : Color2.GRAY;
	}

	public ItemAttributes() {
	}

	/**
	 * Every field is a String or a boolean, so after this the copy and src change independently.
	 */
	public ItemAttributes(ItemAttributes src) {
		symbolKey = src.symbolKey;
		clickUrl = src.clickUrl;
		backupClickUrl = src.backupClickUrl;
		code = src.code;
		fullUpdateLink = src.fullUpdateLink;
		dayPlotUrl = src.dayPlotUrl;
		dayPlotThumbUrl = src.dayPlotThumbUrl;
		pageUrl = src.pageUrl;
		freePageUrl = src.freePageUrl;
		moreVideosUrl = src.moreVideosUrl;
		applyUrl = src.applyUrl;
		clickBannerUrl = src.clickBannerUrl;
		smallImageUrl = src.smallImageUrl;
		mainImageUrl = src.mainImageUrl;
		extraLinkUrl = src.extraLinkUrl;
		newsLinkUrl = src.newsLinkUrl;
		replayUrl = src.replayUrl;
		idToken = src.idToken;
		goalTrackingUrl = src.goalTrackingUrl;
		gameVideoUrl = src.gameVideoUrl;
		adUrl = src.adUrl;
		cookieSupported = src.cookieSupported;
		monetized = src.monetized;
		tracked = src.tracked;
	}

	/**
	 * SnapshotParser matches this against an entry's id key; applyFromMap never sets it.
	 */
	private String symbolKey;  // id
	private String clickUrl;   // cl
	private String backupClickUrl;   // bcl
	private String code;   // c
	private String fullUpdateLink;   // fupl
	private String dayPlotUrl;   // dpl
	private String dayPlotThumbUrl;   // dplt
	private String pageUrl;   // p
	private String freePageUrl;   // fp
	private String moreVideosUrl;   // mv
	private String applyUrl; // ap
	private String clickBannerUrl;   // cb
	private String smallImageUrl;   // sm
	private String mainImageUrl;   // mm
	private String extraLinkUrl;   // el
	private String newsLinkUrl;   // nl
	private String replayUrl;  // rpl
	private String idToken; // idt
	private String goalTrackingUrl;   // gt
	private String gameVideoUrl;   // gv
	private String adUrl;   // a
	private boolean cookieSupported;   // cs
	private boolean monetized;   // mi
	private boolean tracked;   // t
}
