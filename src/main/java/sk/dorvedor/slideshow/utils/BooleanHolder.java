/*
 * Holds a Boolean that stays null until setValue first stores one.
 */
package sk.dorvedor.slideshow.utils;

/**
 * Nullable boolean value holder.
 */
public class BooleanHolder {

  private Boolean value;

  public void setValue(boolean value) {
    this.value = value;
  }

  public Boolean getValue() {
    return value;
  }

}
