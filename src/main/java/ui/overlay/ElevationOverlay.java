/*
 * Tints a colour by elevation when the theme enables elevation overlays. applyOverlay changes only
 * colours whose opaque form equals the theme surface colour. compositeOverlay layers the
 * surfaceColor field over that colour, with an alpha that grows logarithmically with elevation in
 * dp. It can add the accent colour at low opacity, then restores the input's own alpha.
 */
package ui.overlay;

import android.content.Context;
import android.graphics.Color;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;
import cz.calvotra.stavyaprutoky.R;

public class ElevationOverlay {

  /**
   * 0.02 * 255 = 5.1, which rounds to an alpha of 5 for the accent layer.
   */
  private static final int    OVERLAY_OPACITY = (int) Math.round(0.02 * 255);
  private final boolean enabled;
  private final int     surfaceColor;
  private final int     overlayColor;
  private final int     backgroundColor;
  private final float   density;

  public ElevationOverlay(Context context) {
    this(
        MaterialAttributes.resolveBoolean(context, R.attr.elevationOverlayEnabled, false),
        MaterialColors.getColor(context, R.attr.elevationOverlayColor, 0),
        MaterialColors.getColor(context, R.attr.elevationOverlayAccentColor, 0),
        MaterialColors.getColor(context, R.attr.colorSurface, 0),
        context.getResources().getDisplayMetrics().density);
  }

  public ElevationOverlay(
          boolean enabled,
          int surfaceColor,
          int overlayColor,
          int backgroundColor,
          float density) {
      this.enabled = enabled;
      this.surfaceColor = surfaceColor;
      this.overlayColor = overlayColor;
      this.backgroundColor = backgroundColor;
      this.density = density;
    
  }

  private boolean isBackgroundColor(int color) {
    // Alpha is forced to 255 before the comparison, so translucent versions of the surface colour
    // still match.
    return   androidx.core.graphics.ColorUtils.setAlphaComponent(color, 255) ==
        backgroundColor;
  }

  public float calculateAlphaForElevation(float elevation) {
    // Non-positive density or elevation yields no overlay, which also avoids dividing by zero
    // below.
    if (density <= 0 || elevation <= 0) {
      return 0.0f;
    }
    final float elevationDp = elevation / density;
    // For example, 8 px at density 2 is 4 dp, and log1p(4) ≈ 1.609. So 4.5 * 1.609 + 2 ≈ 9.24,
    // giving an alpha of about 0.092.
    final float alpha = (4.5f * (float) Math.log1p(elevationDp) + 2.0f) / 100.0f;
    return Math.min(alpha, 1.0f);
  }

  public int compositeOverlay(int backgroundColor, float elevation) {
    float alphaForElevation = calculateAlphaForElevation(elevation);
    int backgroundAlpha = Color.alpha(backgroundColor);
    int compositeColor = MaterialColors.layer(androidx.core.graphics.ColorUtils.setAlphaComponent(backgroundColor, 255), this.surfaceColor, alphaForElevation);
    // The accent is skipped when there is no elevation or the accent colour is 0, the fallback
    // when the attribute is unresolved.
    if (alphaForElevation > 0.0f && this.overlayColor != 0) {
      compositeColor = MaterialColors.layer(compositeColor, androidx.core.graphics.ColorUtils.setAlphaComponent(this.overlayColor, OVERLAY_OPACITY));
    }
    // Layering was done on an opaque copy, so the caller's original alpha is put back here.
    return   androidx.core.graphics.ColorUtils.setAlphaComponent(compositeColor, backgroundAlpha);
  }

  public int applyOverlay(int backgroundColor, float elevation) {
    return enabled && isBackgroundColor(backgroundColor)
        ? compositeOverlay(backgroundColor, elevation)
        : backgroundColor;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
