/*
 * Shows a list of images one after another in a container, reposting itself on the controller's
 * handler every intervalMs until the list ends, or without end when it loops.
 */
package app.ad;

import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ad.error.model.AdResource;
import app.ad.data.layout.ListContent;

public class ImageSlideshowTask extends SafeTask {

  public final CustomLayoutView controller;
  public final ListContent images;
  public final FrameLayout container;
  /**
   * One cached view per image, created the first time its index is shown.
   */
  public final ImageView[] imageViews;

  public int index = 0;

  public ImageSlideshowTask(CustomLayoutView controller, ListContent images, FrameLayout container) {
    this.controller = controller;
    this.images = images;
    this.container = container;
    this.imageViews = new ImageView[images.items.size()];
  }

  @Override
  public void execute() {
    ImageView imageView = this.imageViews[this.index];
    if (imageView == null && this.images.items.size() > this.index) {
      AdResource resource = this.images.items.get(this.index);
      imageView = this.imageViews[this.index] =
          CustomLayoutView.getImageLoader(this.controller).createImageView(CustomLayoutView.getContext(this.controller), resource);
    }

    for (int j = 0; j < this.container.getChildCount(); ++j) {
      ViewUtils.removeFromParent(this.container.getChildAt(j));
    }

    this.container.addView(imageView,
        new FrameLayout.LayoutParams(-1, -1));

    // With three images and loop set, index runs 0, 1, 2, 0; without loop it reaches 3 and no
    // further post is made, leaving the last image shown.
    this.index++;
    if (this.index >= this.images.items.size() && this.images.loop) {
      this.index = 0;
    }

    if (this.index < this.images.items.size()) {
      CustomLayoutView.getHandler(this.controller).postDelayed(this, this.images.intervalMs);
    }
  }
}
