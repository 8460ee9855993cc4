/*
 * Compares layout items by their order field so sorting puts smaller orders first.
 */
package app.ad;

import app.ad.spec.layout.LayoutItem;

import java.util.Comparator;

public class DurationComparator implements Comparator {

  public DurationComparator(CustomLayoutView adLayoutView) {
  }

  @Override
  public int compare(Object a, Object b) {
    LayoutItem layoutItemA = (LayoutItem) a;
    LayoutItem layoutItemB = (LayoutItem) b;
    final int aDuration = layoutItemA.order;
    final int bDuration = layoutItemB.order;
    // Orders 2 and 5 give -3, placing a first.
    return aDuration - bDuration;
  }
}
