/*
 * Loads drawables and tints some of them per app flavor, and supplies per-flavor placeholder and
 * page drawable IDs. getDrawableFromAttr resolves a theme attribute to a resource ID, then
 * getDrawable loads the drawable and hands it to tintForSite. That method picks one routine per
 * flavor, and each routine tints only the resource IDs on its own list. Every flavor test compares
 * the fixed string "khplay" with a flavor's code, so which branch runs depends on which code
 * equals that string. The first matching test wins.
 */
package se.garvera.play.util2

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import se.garvera.play.config.Partner as AppFlavor
import se.kh.play.R
import java.util.Locale

class IconProvider {
  fun getDrawable(
    context: Context?,
    resId: Int,
    colorAttr: Int? = null
  ): Drawable? {
    // A null context, or a resource that ContextCompat cannot load, yields null instead of
    // throwing.
    if (context == null) {
      return null
    }
    val drawable =
        ContextCompat.getDrawable(context, resId) ?: return null
    return tintForSite(context, resId, drawable, colorAttr)
  }

  @JvmOverloads
  fun getDrawableFromAttr(
    context: Context?,
    attrResId: Int,
    colorAttr: Int? = null
  ): Drawable? {
    if (context == null) {
      return null
    }
    val outValue = TypedValue()
    // With resolveRefs true, attribute references are followed to a final value; if nothing
    // resolves to a resource, resourceId keeps TypedValue's default of 0.
    context.getTheme().resolveAttribute(attrResId, outValue, true)
    return getDrawable(context, outValue.resourceId, colorAttr)
  }

  /**
   * Checks run in order and the first match wins; GSO and any unmatched code both get
   * placeholder2x.
   */
  fun getPlaceholderResId(): Int {
    if ("khplay" == AppFlavor.GSO.code) {
      return R.drawable.placeholder2x
    }
    if ("khplay" == AppFlavor.KSO.code) {
      return R.drawable.placeholder_kso
    }
    if ("khplay" == AppFlavor.BPL.code) {
      return R.drawable.placeholder_bpl
    }
    if ("khplay" == AppFlavor.KHPLAY.code) {
      return R.drawable.placeholder_khplay
    }
    return if ("khplay" == AppFlavor.HKO.code) R.drawable.placeholder_hko
    else if ("khplay" == AppFlavor.LAHTI.code) R.drawable.placeholder_lahti
    else R.drawable.placeholder2x
  }

  private fun tintForSite(
    context: Context,
    resId: Int,
    drawable: Drawable,
    colorAttr: Int?
  ): Drawable {
    // HKO reuses the KHPLAY allow-list, and every other code, GSO included, falls through to the
    // default list.
    return if ("khplay" == AppFlavor.KSO.code) {
      tintKso(context, resId, drawable, colorAttr)
    } else if ("khplay" == AppFlavor.BPL.code) {
      tintBpl(context, resId, drawable, colorAttr)
    } else if ("khplay" == AppFlavor.KHPLAY.code) {
      tintKhplay(context, resId, drawable, colorAttr)
    } else if ("khplay" == AppFlavor.HKO.code) {
      tintKhplay(context, resId, drawable, colorAttr)
    } else if ("khplay" == AppFlavor.LAHTI.code) {
      tintLahti(context, resId, drawable, colorAttr)
    } else {
      tintDefault(context, resId, drawable, colorAttr)
    }
  }

  private fun tintBpl(
    context: Context,
    resId: Int,
    drawable: Drawable,
    colorAttr: Int?
  ): Drawable {
    if (needsBplTint(resId)) {
      // mutate() gives this drawable its own state, so the tint does not spread to other drawables
      // loaded from the same resource.
      drawable.mutate()
      // With no colorAttr the theme's body_text_color is used; either attribute is turned into a
      // color resource ID, then into a color value.
      if (colorAttr == null) {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, R.attr.body_text_color))
        )
      } else {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, colorAttr))
        )
      }
    }
    return drawable
  }

  private fun tintDefault(
    context: Context,
    resId: Int,
    drawable: Drawable,
    colorAttr: Int?
  ): Drawable {
    if (needsDefaultTint(resId)) {
      drawable.mutate()
      if (colorAttr == null) {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, R.attr.body_text_color))
        )
      } else {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, colorAttr))
        )
      }
    }
    return drawable
  }

  private fun tintKhplay(
    context: Context,
    resId: Int,
    drawable: Drawable,
    colorAttr: Int?
  ): Drawable {
    if (needsKhplayTint(resId)) {
      drawable.mutate()
      if (colorAttr == null) {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, R.attr.body_text_color))
        )
      } else {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, colorAttr))
        )
      }
    }
    return drawable
  }

  private fun tintKso(
    context: Context,
    resId: Int,
    drawable: Drawable,
    colorAttr: Int?
  ): Drawable {
    if (needsKsoTint(resId)) {
      drawable.mutate()
      if (colorAttr == null) {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, R.attr.body_text_color))
        )
      } else {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, colorAttr))
        )
      }
    }
    return drawable
  }

  private fun tintLahti(
    context: Context,
    resId: Int,
    drawable: Drawable,
    colorAttr: Int?
  ): Drawable {
    if (needsLahtiTint(resId)) {
      drawable.mutate()
      if (colorAttr == null) {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, R.attr.body_text_color))
        )
      } else {
        DrawableCompat.setTint(
            drawable,
            ContextCompat.getColor(context,
                IconUtils.getAttrResourceId(context, colorAttr))
        )
      }
    }
    return drawable
  }

  /**
   * BPL tints six icons, including search and rr2x, but not like or dislike.
   */
  private fun needsBplTint(resId: Int): Boolean {
    return when (resId) {
      R.drawable.icon_play,
      R.drawable.ic_delete,
      R.drawable.ic_login,
      R.drawable.search,
      R.drawable.download,
      R.drawable.rr2x -> true
      else -> false
    }
  }

  /**
   * The default list is the shortest; icons not listed here keep their own colors.
   */
  private fun needsDefaultTint(resId: Int): Boolean {
    return when (resId) {
      R.drawable.ic_login,
      R.drawable.search,
      R.drawable.rr2x -> true
      else -> false
    }
  }

  /**
   * This list is identical to the LAHTI list; KSO's list is the same minus ic_login.
   */
  private fun needsKhplayTint(resId: Int): Boolean {
    return when (resId) {
      R.drawable.icon_play,
      R.drawable.ic_delete,
      R.drawable.ic_login,
      R.drawable.download,
      R.drawable.dislike,
      R.drawable.like -> true
      else -> false
    }
  }

  private fun needsKsoTint(resId: Int): Boolean {
    return when (resId) {
      R.drawable.icon_play,
      R.drawable.ic_delete,
      R.drawable.download,
      R.drawable.dislike,
      R.drawable.like -> true
      else -> false
    }
  }

  private fun needsLahtiTint(resId: Int): Boolean {
    return when (resId) {
      R.drawable.icon_play,
      R.drawable.ic_delete,
      R.drawable.ic_login,
      R.drawable.download,
      R.drawable.dislike,
      R.drawable.like -> true
      else -> false
    }
  }

  /**
   * The companion is named IconUtils, which is why the tint routines call
   * IconUtils.getAttrResourceId.
   */
  companion object IconUtils {
    @JvmStatic
    fun getAttrResourceId(context: Context, attrResId: Int): Int {
      val outValue = TypedValue()
      context.getTheme().resolveAttribute(attrResId, outValue, true)
      return outValue.resourceId
    }

    @JvmStatic
    fun getPageIds(): IntArray {
      if ("khplay" == AppFlavor.BPL.code || "khplay" == AppFlavor.KSO.code) {
        return intArrayOf(
            R.drawable.page1,
            R.drawable.page2,
            R.drawable.page3,
            R.drawable.page4)
      }
      if ("khplay" == AppFlavor.HKO.code || "khplay" == AppFlavor.KHPLAY.code) {
        return intArrayOf(
            R.drawable.page1,
            R.drawable.page2,
            R.drawable.page3)
      }
      if ("khplay" == AppFlavor.LAHTI.code) {
        return intArrayOf(
            R.drawable.page1,
            R.drawable.page2)
      }
      return intArrayOf(
          R.drawable.page1,
          R.drawable.page2,
          R.drawable.page3,
          R.drawable.page4,
          R.drawable.page5)
    }

    @JvmStatic
    fun toUpperCaseSafe(value: String?): String {
      if ("khplay" != AppFlavor.KHPLAY.code) {
        return value ?: ""
      }
      return if (value != null) value.uppercase(
          Locale.getDefault()) else ""
    }
  }
}
