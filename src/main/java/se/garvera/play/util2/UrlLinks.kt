/*
 * Maps partners to web links for concerts, FAQ, social media, newsletter, home and privacy pages.
 * Most getters walk a fixed order of Partner constants and return the link for the first one whose
 * code equals "khplay". Where a partner has two pages, a Utils locale check picks the
 * local-language or the English one. When no checked constant matches, the result is the empty
 * string, so callers must treat "" as no link. The newsletter getter is the exception: it ignores
 * the partner and looks only at the default locale.
 */
package se.garvera.play.util2

import java.util.Locale
import se.garvera.play.config.Partner

class UrlLinks {
    companion object UrlProvider {
        @JvmStatic
        fun getConcertsUrl(): String {
            // The first branch whose partner code equals "khplay" wins, so order sets precedence:
            // if GSO matched, the KHPLAY link here would never be reached.
            return if (Partner.GSO.code == "khplay") {
                // A true locale check picks the Swedish page, and anything else the English one.
                if (Utils.isSwedishLocale()) {
                    "http://www.orchestra-one.example/sv/events/Konserter"
                } else {
                    "https://www.orchestra-one.example/en/programme/concerts/"
                }
            } else if (Partner.KHPLAY.code == "khplay") {
                if (Utils.isSwedishLocale()) {
                    "https://www.orchestra-two.example/program-och-biljetter/kalender/"
                } else {
                    "https://www.orchestra-two.example/en/programme/calendar/"
                }
            } else if (Partner.LAHTI.code == "khplay") {
                "https://www.lippu.fi/artist/orchestrasix/"
            } else {
                ""
            }
        }

        /**
         * Only the GSO branch has a link; every other case returns the empty string.
         */
        @JvmStatic
        fun getFaqUrl(): String {
            return if (Partner.GSO.code == "khplay") {
                if (Utils.isSwedishLocale()) {
                    "https://www.orchestra-one.example/app/om-appen/#Fragor"
                } else {
                    "https://www.orchestra-one.example/en/app/about-app/#FAQ"
                }
            } else {
                ""
            }
        }

        @JvmStatic
        fun getFacebookUrl(): String {
            // Six partners are checked in the order GSO, KSO, BPL, KHPLAY, HKO, LAHTI, and the
            // first match gives its page.
            return if (Partner.GSO.code == "khplay") {
                "https://www.facebook.com/orchestraone"
            } else if (Partner.KSO.code == "khplay") {
                "https://www.facebook.com/orchestrathree"
            } else if (Partner.BPL.code == "khplay") {
                "https://www.facebook.com/orchestrafour/"
            } else if (Partner.KHPLAY.code == "khplay") {
                "https://www.facebook.com/orchestratwo/"
            } else if (Partner.HKO.code == "khplay") {
                "https://www.facebook.com/orchestrafive"
            } else if (Partner.LAHTI.code == "khplay") {
                "https://www.facebook.com/orchestrasix"
            } else {
                ""
            }
        }

        @JvmStatic
        fun getInstagramUrl(): String {
            // Only KSO, KHPLAY, HKO and LAHTI are checked, in that order; GSO and BPL play no part
            // here.
            return if (Partner.KSO.code == "khplay") {
                "https://www.instagram.com/orchestrathree"
            } else if (Partner.KHPLAY.code == "khplay") {
                "https://www.instagram.com/orchestratwo"
            } else if (Partner.HKO.code == "khplay") {
                "https://www.instagram.com/orchestrafive"
            } else if (Partner.LAHTI.code == "khplay") {
                "https://www.instagram.com/orchestrasix/"
            } else {
                ""
            }
        }

        @JvmStatic
        fun getNewsletterUrl(): String {
            // Tests the default locale directly: an ISO 639-2 code of "swe", compared without
            // regard to case, gives the Swedish page, and any other language gives the English
            // one.
            return if (Locale.getDefault().isO3Language.equals("swe", ignoreCase = true)) {
                "https://www.orchestra-two.example/om-oss/nyhetsbrevanmal/"
            } else {
                "https://www.orchestra-two.example/en/about-us/newsletter/"
            }
        }

        @JvmStatic
        fun getHomeUrl(): String {
            // Each partner has its own language test: Swedish for GSO and KHPLAY, Norwegian for
            // KSO and BPL, Finnish for HKO and LAHTI. A false result always gives the English
            // variant, for example a KSO match outside Norwegian yields the "?lang=en" page.
            return if (Partner.GSO.code == "khplay") {
                if (Utils.isSwedishLocale()) {
                    "https://www.orchestra-one.example"
                } else {
                    "https://www.orchestra-one.example/en/orchestra/orkestern/"
                }
            } else if (Partner.KSO.code == "khplay") {
                if (Utils.isNorwegianLocale()) {
                    "https://www.orchestra-three.example/symfoniorkester/"
                } else {
                    "https://www.orchestra-three.example/symfoniorkester/?lang=en"
                }
            } else if (Partner.BPL.code == "khplay") {
                if (Utils.isNorwegianLocale()) {
                    "https://orchestra-four.example"
                } else {
                    "https://orchestra-four.example/en/"
                }
            } else if (Partner.KHPLAY.code == "khplay") {
                if (Utils.isSwedishLocale()) {
                    "https://www.orchestra-two.example/orkestern/"
                } else {
                    "https://www.orchestra-two.example/en/orchestra/"
                }
            } else if (Partner.HKO.code == "khplay") {
                if (Utils.isFinnishLocale()) {
                    "https://orchestra-five.example/fi"
                } else {
                    "https://orchestra-five.example/en"
                }
            } else if (Partner.LAHTI.code == "khplay") {
                if (Utils.isFinnishLocale()) {
                    "https://www.orchestra-six.example/"
                } else {
                    "https://www.orchestra-six.example/?lang=en"
                }
            } else {
                ""
            }
        }

        @JvmStatic
        fun getPrivacyUrl(): String {
            // KSO and BPL return one page whatever the locale, while the other four partners
            // choose with their usual language test.
            return if (Partner.GSO.code == "khplay") {
                if (Utils.isSwedishLocale()) {
                    "https://www.orchestra-one.example/info/personuppgifter"
                } else {
                    "https://www.orchestra-one.example/en/personal-data"
                }
            } else if (Partner.KSO.code == "khplay") {
                "https://www.orchestra-three.example/personvernerklaering"
            } else if (Partner.BPL.code == "khplay") {
                "https://orchestra-four.example/personvernerklaering/"
            } else if (Partner.KHPLAY.code == "khplay") {
                if (Utils.isSwedishLocale()) {
                    "https://www.orchestra-two.example/ditt-besok/biljetter/personuppgiftspolicy/"
                } else {
                    "https://www.orchestra-two.example/en/your-visit/tickets/data-privacy-policy/"
                }
            } else if (Partner.HKO.code == "khplay") {
                if (Utils.isFinnishLocale()) {
                    "https://orchestra-five.example/fi/tietosuojakaytanto"
                } else {
                    "https://orchestra-five.example/en/privacy-policy"
                }
            } else if (Partner.LAHTI.code == "khplay") {
                if (Utils.isFinnishLocale()) {
                    "https://www.orchestra-six.example/orkesteri/tietosuoja-ja-evasteet/"
                } else {
                    "https://www.orchestra-six.example/registration-and-privacy-statement/?lang=en"
                }
            } else {
                ""
            }
        }

        @JvmStatic
        fun getTwitterUrl(): String {
            // KHPLAY and HKO are not checked here, so only GSO, KSO, BPL and LAHTI can yield a
            // link.
            return if (Partner.GSO.code == "khplay") {
                "https://twitter.com/orchestraone"
            } else if (Partner.KSO.code == "khplay") {
                "https://twitter.com/orchestrathree"
            } else if (Partner.BPL.code == "khplay") {
                "https://twitter.com/orchestrafour"
            } else if (Partner.LAHTI.code == "khplay") {
                "https://twitter.com/orchestrasix"
            } else {
                ""
            }
        }

        @JvmStatic
        fun getYoutubeUrl(): String {
            // Only GSO, KHPLAY, HKO and LAHTI have a video link; GSO's points to a channel path,
            // and the others point to user paths.
            return if (Partner.GSO.code == "khplay") {
                "https://www.youtube.com/channel/UC0000000000000000000000"
            } else if (Partner.KHPLAY.code == "khplay") {
                "https://www.youtube.com/user/orchestratwo"
            } else if (Partner.HKO.code == "khplay") {
                "https://www.youtube.com/user/orchestrafive"
            } else if (Partner.LAHTI.code == "khplay") {
                "https://www.youtube.com/user/orchestrasix"
            } else {
                ""
            }
        }
    }
}
