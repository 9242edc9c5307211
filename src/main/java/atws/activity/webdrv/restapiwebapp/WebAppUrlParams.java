/*
 * Carries the settings for loading one web app page: base and relative URL, asset file, contract
 * ID, title, news ID, an extra parameter and an SSO-skip flag. Instances are built as a chainable
 * builder and can travel in an Intent or Bundle as a Parcelable. Setters return this so calls
 * chain, and copy makes a separate instance with the same field values.
 */
package atws.activity.webdrv.restapiwebapp;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.AppLog;

public class WebAppUrlParams implements Parcelable {

    private String m_baseUrl;
    private String m_relUrl;
    private String m_assetFileName;
    /**
     * Zero means no contract; URL logic in this package turns a zero conid into an empty
     * placeholder.
     */
    private int m_conid;
    private String m_title;
    private boolean m_skipSsoAuthentication;
    private String m_newsId;
    private String m_extraParam;

    @Override
    public Object clone() { return copy(); }

    public String getBaseUrl() {
        return m_baseUrl;
    }
    public String getRelUrl() {
        return m_relUrl;
    }
    public String getAssetFileName() {
        return m_assetFileName;
    }
    public int getConid() {
        return m_conid;
    }
    public String getTitle() {
        return m_title;
    }
    public boolean isSkipSsoAuthentication() {
        return m_skipSsoAuthentication;
    }
    public String getNewsId() {
        return m_newsId;
    }
    public String getExtraParam() {
        return m_extraParam;
    }

    public WebAppUrlParams setBaseUrl(String m_baseUrl) {
        this.m_baseUrl = m_baseUrl;
        return this;
    }
    public WebAppUrlParams setRelUrl(String relUrl) {
        this.m_relUrl = relUrl;
        return this;
    }
    public WebAppUrlParams setAssetFileName(String m_assetFileName) {
        this.m_assetFileName = m_assetFileName;
        return this;
    }
    public WebAppUrlParams setConid(int m_conid) {
        this.m_conid = m_conid;
        return this;
    }
    public WebAppUrlParams setTitle(String m_title) {
        this.m_title = m_title;
        return this;
    }
    public WebAppUrlParams setSkipSsoAuthentication(boolean m_skipSsoAuthentication) {
        this.m_skipSsoAuthentication = m_skipSsoAuthentication;
        return this;
    }
    public WebAppUrlParams setNewsId(String newsId) {
        this.m_newsId = newsId;
        return this;
    }
    public WebAppUrlParams setExtraParam(String extraParam) {
        this.m_extraParam = extraParam;
        return this;
    }

    public WebAppUrlParams() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other shifts every later field.
     */
    private WebAppUrlParams(Parcel source) {
        m_baseUrl = source.readString();
        m_relUrl  = source.readString();
        m_assetFileName = source.readString();
        m_conid = source.readInt();
        m_title = source.readString();
        // The flag travels as an int, 1 for true and 0 for false.
        m_skipSsoAuthentication = source.readInt() == 1;
        m_newsId = source.readString();
        m_extraParam = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null or empty strings are written as "", so a round trip turns null into an empty
        // string; for example, a null news ID reads back as "".
        dest.writeString( AppLog.isNotEmpty(m_baseUrl)? m_baseUrl: "");
        dest.writeString(AppLog.isNotEmpty(m_relUrl)? m_relUrl: "");
        dest.writeString(AppLog.isNotEmpty(m_assetFileName)? m_assetFileName: "");
        dest.writeInt(m_conid);
        dest.writeString(AppLog.isNotEmpty(m_title)? m_title: "");
        dest.writeInt(m_skipSsoAuthentication ? 1: 0);
        dest.writeString(AppLog.isNotEmpty(m_newsId)? m_newsId : "");
        dest.writeString(AppLog.isNotEmpty(m_extraParam)? m_extraParam : "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable factory Android uses to rebuild single instances and arrays from a Parcel.
     */
    public static final Creator<WebAppUrlParams> CREATOR
            = new Creator<WebAppUrlParams>() {
        @Override
        public WebAppUrlParams createFromParcel(Parcel in) {
            return readFromParcel(in);
        }
        public WebAppUrlParams readFromParcel(Parcel in) {
            return new WebAppUrlParams(in);
        }
        @Override
        public WebAppUrlParams[] newArray(int size) {
            return newArrayOf(size);
        }
        public WebAppUrlParams[] newArrayOf(int size) {
            return new WebAppUrlParams[size];
        }
    };

    public WebAppUrlParams copy() {
        // Strings are shared, which is harmless because they are immutable; the int and the
        // boolean are copied by value.
        WebAppUrlParams res = new WebAppUrlParams();
        res.m_baseUrl = m_baseUrl;
        res.m_relUrl = m_relUrl;
        res.m_assetFileName = m_assetFileName;
        res.m_conid = m_conid;
        res.m_title = m_title;
        res.m_skipSsoAuthentication = m_skipSsoAuthentication;
        res.m_newsId = m_newsId;
        res.m_extraParam = m_extraParam;
        return res;
    }

    @Override
    public String toString() {
        // Includes the identity hash so separate instances with equal fields can be told apart in
        // logs.
        return "Hash code = " + Integer.toHexString(hashCode()) + " m_baseUrl = " + m_baseUrl + " m_relUrl = " + m_relUrl + " m_assetFileName = " + m_assetFileName + " m_conid = " + m_conid + " m_title = " + m_title + " m_skipSsoAuthentication = " + m_skipSsoAuthentication;
    }
}
