/*
 * Copies the fields of one Parse object into plain Java fields once, at construction, so later
 * reads never go back to the Parse object. The getters then hand out those copied values.
 */
package se.garvera.play.model;

import com.parse.ParseObject;

import java.util.Date;

public class Partner {
    private String objectId;
    private String partner;
    private int partnerType;
    private int trialDuration;
    private String key;
    private String text;
    private String infoVideoLink;
    /**
     * Campaign window bounds; either may be null when its Parse column is unset.
     */
    private Date campaignDateFrom, campaignDateTo;

    /**
     * Reads fixed column names; a missing numeric column comes back as 0 from getInt, and a
     * missing string or date column comes back as null.
     */
    public Partner(ParseObject p) {
        this.objectId = p.getObjectId();
        this.partner = p.getString("partner");
        this.partnerType = p.getInt("partnerType");
        this.trialDuration = p.getInt("trialDuration");
        this.key = p.getString("key");
        this.text = p.getString("text");
        this.infoVideoLink = p.getString("infoVideoLink");
        this.campaignDateFrom = p.getDate("campaignDateFrom");
        this.campaignDateTo = p.getDate("campaignDateTo");
    }

    public Date getCampaignDateFrom() {
        return campaignDateFrom;
    }

    public Date getCampaignDateTo() {
        return campaignDateTo;
    }

    public String getInfoVideoLink() {
        return infoVideoLink;
    }

    public String getKey() {
        return key;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getPartner() {
        return partner;
    }

    public String getText() {
        return text;
    }

    public int getTrialDuration() {
        return trialDuration;
    }
}
