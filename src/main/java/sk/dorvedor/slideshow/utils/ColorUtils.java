package sk.dorvedor.slideshow.utils;

/**
 * Color utils.
 */
public class ColorUtils {

  /**
   * Parses a String in format #xxxxxx or #xxxxxxxx where xxxxxx is hexadecimal number representing RRGGBB and
   * xxxxxxxx is hexadecimal number representing RRGGBBAA.
   * @return parsed color in AARRGGBB form
   */
  public static int parseColorRGBA(String colorString) {
    if (colorString.charAt(0) == '#') {
      colorString = colorString.substring(1);
      if (colorString.length() == 6) {
        long color = Long.parseLong(colorString, 16);
        color |= 0xFF000000L;
        return (int) color;
      } else if (colorString.length() == 8) {
        colorString = colorString.substring(6) + colorString.substring(0, 6);
        return (int) Long.parseLong(colorString, 16);
      }
    }
    throw new IllegalArgumentException("Unknown color: " + colorString);
  }

  /**
   * Gets complementary color to original color.
   * @param color the original color
   * @return complementary color
   */
  public static int getBackgroundComplementaryColor(final int color) {
    // Transparent from original
    int alpha = (color >> 24) & 0xFF;
    if (alpha < 250) {
      return 0;
    }

    int r = (color >> 16) & 0xFF;
    int g = (color >> 8) & 0xFF;
    int b = (color) & 0xFF;

    // Invert
    r = 255 - r;
    g = 255 - g;
    b = 255 - b;

    // Make transparent
    return 0x44000000 | ((r << 16) & 0xff0000) | ((g << 8) & 0xff00) | (b & 0xff);
  }

  private ColorUtils() {
  }

}
