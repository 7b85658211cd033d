/*
 * Reads and writes fields of the current Parse user: account type, validTo, download quality,
 * newsletter flag and partner ID. It also keeps local preference counters for premium prompts and
 * manages Firebase topic subscriptions. Most readers return a default when no user is logged in.
 * Account changes are queued with saveEventually, while settings use saveInBackground.
 */
package se.garvera.play.util2

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.parse.ParseObject
import com.parse.ParseUser
import se.garvera.play.config.AccountType
import se.garvera.play.model.Partner
import se.garvera.play.util2.PlayConfig.PlayAccess
import se.garvera.play.util2.PlayConfig.PriceTier
import java.util.Date

object UserHelper {
  /**
   * Returns true only for a non-NORMAL user whose validTo has passed. It then downgrades the user
   * to NORMAL, queues the save and clears downloaded files. Without a current user
   * getPremiumExpiryDate returns null, so the user fetched below is non-null.
   */
  fun checkPremiumExpiry(context: Context): Boolean {
    if (hasUserType(AccountType.NORMAL)) {
      return false
    }
    val expiryDate = getPremiumExpiryDate()
    if (expiryDate == null) {
      return false
    }
    if (Date().after(expiryDate)) {
      Log.d("UserHelper", "Premium / trial has expired")
      val user = ParseUser.getCurrentUser()
      user.put("accountType", AccountType.NORMAL.level)
      user.saveEventually()
      FileHelper.cleanUpFiles(context)
      return true
    }
    Log.d("UserHelper", "Premium / trial will expire $expiryDate")
    return false
  }

  fun isTrialExpired(context: Context): Boolean {
    val start = PreferenceHelper.getLongFromPreference(context, "APP_TRIAL_START_DATE")
    // 604800000 ms = 7 × 24 × 3600 × 1000, one week. The trial counts as expired only if all three
    // hold: more than a week has passed, no user is logged in, and isDebug() equals forbidPlay.
    val oneWeekMs = 604800000L
    if (Date().time - start > oneWeekMs && !UserHelper.isLoggedIn()
        && PlayConfig.isDebug() == PlayAccess.forbidPlay) {
      return true
    }
    return false
  }

  fun getDownloadQuality(): Int {
    val user = ParseUser.getCurrentUser() ?: return 1
    val quality = user.getInt("downloadQuality")
    Log.d("UserHelper", "Parse download quality = $quality")
    // Valid values are 1 and 2. Any other value, such as 0 for a never-set field or 3, is written
    // back as 1 and returned as 1.
    return if (quality > 2 || quality < 1) {
      Log.d("UserHelper", "Adjust download quality")
      setDownloadQuality(1)
      1
    } else {
      quality
    }
  }

  /**
   * Quality 1 maps to VIDEO_SD, 2 to VIDEO_HD.
   */
  fun getVideoQualityName(): String = if (getDownloadQuality() == 1) "VIDEO_SD" else "VIDEO_HD"

  fun isNewsletterSubscribed(): Boolean {
    val user = ParseUser.getCurrentUser() ?: return false
    return user.getBoolean("getNewsLetter")
  }

  fun getParseValue(key: String): ParseObject? {
    return null
  }

  fun getRelatedPartnerId(): String? {
    val user = ParseUser.getCurrentUser() ?: return ""
    return user.getString("relatedPartnerID")
  }

  fun getUsername(): String {
    val user = ParseUser.getCurrentUser() ?: return ""
    return user.getUsername() ?: ""
  }

  fun getAccountType(): Int {
    val user = ParseUser.getCurrentUser() ?: return 0
    return user.getInt("accountType")
  }

  fun getPremiumExpiryDate(): Date? {
    val user = ParseUser.getCurrentUser() ?: return null
    return user.getDate("validTo")
  }

  fun hasPremiumExpired(): Boolean {
    // A missing date counts as expired; a validTo exactly equal to now does not, since the
    // difference must be above zero.
    val expiryDate = getPremiumExpiryDate() ?: return true
    var expired = false
    if ((Date().time - expiryDate.time) > 0) {
      expired = true
    }
    Log.d("UserHelper", "hasPremiumExpired $expired")
    return expired
  }

  fun isLoggedIn(): Boolean = ParseUser.getCurrentUser() != null

  fun needsUpgrade(): Boolean {
    val accountType = getAccountType()
    val freeTier = if (PlayConfig.getPlayAccess() === PriceTier.free) 1 else 0
    // && binds tighter than ||, so the result is true when the price tier is free, or when the
    // account is non-NORMAL and not expired. isRestricted returns the opposite.
    return !AccountType.NORMAL.matchesLevel(accountType) && !hasPremiumExpired() || freeTier != 0
  }

  fun hasUserType(userType: AccountType): Boolean {
    // With no logged-in user the check is made against the ANONYMOUS level.
    val user = ParseUser.getCurrentUser() ?: return userType.matchesLevel(AccountType.ANONYMOUS.level)
    return userType.matchesLevel(user.getInt("accountType"))
  }

  fun isRestricted(): Boolean = !needsUpgrade()

  fun subscribeToPartnerTopic(partner: Partner?) {
    if (partner == null) {
      return
    }
    // FCM topic names cannot contain spaces, so "Some Partner" becomes "Some_Partner".
    var topic = partner.partner.replace(" ", "_")
    FirebaseMessaging.getInstance().subscribeToTopic(topic)
  }

  fun subscribeToPremiumTopics() {
    // Subscribes only and never unsubscribes. NORMAL and TRIAL users go to "freemium",
    // YEARLY_SUBSCRIPTION users go to "premium", and other account types get no topic.
    if (PlayConfig.getPlayAccess() != PriceTier.premium) {
      return
    }
    if (hasUserType(AccountType.NORMAL) || hasUserType(AccountType.TRIAL)) {
      FirebaseMessaging.getInstance().subscribeToTopic("freemium")
      return
    }
    if (hasUserType(AccountType.YEARLY_SUBSCRIPTION)) {
      FirebaseMessaging.getInstance().subscribeToTopic("premium")
    }
  }

  fun assignPartnerAccount(
    partnerID: String,
    daysGranted: Int,
    validToOverride: Date?
  ) {
    val user = ParseUser.getCurrentUser() ?: return
    user.put("accountType", AccountType.PARTNER.level)
    user.put("relatedPartnerID", partnerID)
    // A positive day count sets validTo to now plus that many days; otherwise validTo is set to
    // the override, which may be null.
    if (daysGranted > 0) {
      val trialEndDate = Utils.addDays(Date(), daysGranted)
      user.put("validTo", trialEndDate)
    } else {
      user.put("validTo", validToOverride)
    }
    user.saveEventually()
  }

  fun startTrial() {
    val user = ParseUser.getCurrentUser() ?: return
    // Only a NORMAL account can start a trial, which sets validTo seven days ahead.
    if (!hasUserType(AccountType.NORMAL)) {
      return
    }
    user.put("accountType", AccountType.TRIAL.level)
    user.put("validTo", Utils.addDays(Date(), 7))
    user.saveEventually()
  }

  fun startYearlySubscription() {
    val user = ParseUser.getCurrentUser() ?: return
    user.put("accountType", AccountType.YEARLY_SUBSCRIPTION.level)
    user.put("validTo", Utils.addDays(Date(), 183))
    user.saveEventually()
    FirebaseMessaging.getInstance().subscribeToTopic("premium")
  }

  fun setDownloadQuality(quality: Int) {
    val user = ParseUser.getCurrentUser()
    if (user != null) {
      user.put("downloadQuality", quality)
    }
    if (user != null) {
      user.saveInBackground()
    }
  }

  fun setNewsletterSubscribed(subscribed: Boolean) {
    var user = ParseUser.getCurrentUser()
    if (user != null) {
      user.put("getNewsLetter", subscribed)
    }
    if (user != null) {
      user.saveInBackground()
    }
  }

  fun recordPremiumQuery(context: Context) {
    // shouldAskForPremiumQuery reads this counter and date to space out the prompts.
    val count = PreferenceHelper.getIntFromPreference(context, "QUERY_PREMIUM_SUM", 0)
    PreferenceHelper.saveIntInPreference(context, "QUERY_PREMIUM_SUM", count + 1)
    PreferenceHelper.saveDateInPreference(context, Date(), "QUERY_PREMIUM_DATE")
  }

  fun syncDeviceInfo(context: Context) {
    val user = ParseUser.getCurrentUser()
    if (user != null) {
      user.put("deviceModel", Utils.getDeviceName())
    }
    if (user != null) {
      user.put("installedVersion", Utils.getAppVersionName(context))
    }
    if (user != null) {
      user.saveInBackground()
    }
  }

  fun shouldAskForPremiumQuery(context: Context?): Boolean {
    if (PlayConfig.getPlayAccess() !== PriceTier.premium) {
      return false
    }
    val expiryDate = getPremiumExpiryDate() ?: return false
    if (context == null) {
      return false
    }
    val now = Date()
    val storedTime = PreferenceHelper.getLongFromPreference(context, "QUERY_PREMIUM_DATE")
    // The reference date is the last prompt, or the expiry date if no prompt was ever stored (0).
    // Example: expiry was 3 days ago and the count is 0, so diff is 3 days and the user is asked.
    // After recordPremiumQuery the count is 1 and the reference is now, so no prompt comes until a
    // week later, and then only while the count is below 3. A future expiry makes diff negative,
    // so the user is never asked.
    val referenceDate = if (storedTime == 0L) expiryDate else Date(storedTime)
    val diffMs = now.time - referenceDate.time
    val withinOneWeek = diffMs >= 0L && diffMs < 604800000L
    val count = PreferenceHelper.getIntFromPreference(context, "QUERY_PREMIUM_SUM", 0)
    var shouldAsk = false
    if (withinOneWeek && count == 0 || diffMs >= 604800000L && count < 3) {
      shouldAsk = true
    }
    Log.d("userhelper", "Should ask $shouldAsk, query sum = $count")
    return shouldAsk
  }
}
