/*
 * Maps each kind of external link to an integer code and back; fromCode scans all constants in
 * order and returns null for a code none has, such as 1.
 */
package se.garvera.play.config;

public enum ExternalLinkType {
    GSO_WEB(2), GSO_FACEBOOK(3), GSO_TWITTER(4), GSO_YOUTUBE(5), GSO_BUY_TICKETS(6), PRIVACY_POLICY_AGREEMENT(7), GSO_INSTAGRAM(8), UNUSED(0);

    private int code;

    ExternalLinkType(int code) {
        this.code = code;
    }

    public static ExternalLinkType fromCode(int code) {
        for (ExternalLinkType type : values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }
}
