/*
 * Holds what one layout item displays as immutable public fields: a ContentType tag and one slot
 * per kind of content, from text and images to a movie reference, HTML, a list, progress, a
 * countdown or a row of scrolling images. Readers switch on type to know which slot to read, and
 * the static factory builds the movie case. Text and Scroll are the value holders for two of those
 * kinds, and Alignment and FontWeight are the choices a Text carries.
 */
package app.ad.spec.layout;

import app.ad.data.layout.ListContent;
import app.ad.error.model.AdResource;
import app.ad.error.model.content.CountdownContent;
import app.ad.error.model.content.ProgressContent;
import app.ad.error.model.html.HtmlContent;

import java.util.List;

/**
 * What a layout item shows; only the part matching type is set.
 */
public class ItemContent {
    /**
     * Decides which of the other fields a reader uses; nothing here checks the fields against it.
     */
    public final ContentType type;
    public final Text text;
    public final AdResource image;
    public final MovieRef movieRef;
    public final HtmlContent html;
    public final ListContent list;
    public final ProgressContent progress;
    public final CountdownContent countdown;
    public final Scroll scroll;

    /**
     * Stores every argument as given, with no null or consistency checks, so a caller must pass
     * null for the slots that do not match type.
     */
    public ItemContent(ContentType type, Text text, AdResource image, MovieRef movieRef, HtmlContent html,
                       ListContent list, ProgressContent progress, CountdownContent countdown, Scroll scroll) {
        this.type = type;
        this.text = text;
        this.image = image;
        this.movieRef = movieRef;
        this.html = html;
        this.list = list;
        this.progress = progress;
        this.countdown = countdown;
        this.scroll = scroll;
    }

    /**
     * Builds a MOVIE item whose only non-null slot is movieRef.
     */
    public static ItemContent of(MovieRef movieRef) {
        return new ItemContent(ContentType.MOVIE, null, null, movieRef, null, null, null, null, null);
    }

    public enum Alignment {
        CENTER,
        START,
        END
    }

    public enum FontWeight {
        NORMAL,
        BOLD
    }

    /**
     * A text item; padding and fontSize are in layout units, "<br>" in value breaks the line.
     */
    public static class Text {
        public final String value;
        public final String textColor;
        public final String backgroundColor;
        public final FontWeight fontWeight;
        public final int maxLines;
        /**
         * padding and fontSize are boxed so they can be null, unlike maxLines, which is always a
         * plain int.
         */
        public final Integer padding;
        public final Alignment alignment;
        public final Integer fontSize;

        public Text(String value, String textColor, String backgroundColor, FontWeight fontWeight, int maxLines,
                    Integer padding, Alignment alignment, Integer fontSize) {
            this.value = value;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.fontWeight = fontWeight;
            this.maxLines = maxLines;
            this.padding = padding;
            this.alignment = alignment;
            this.fontSize = fontSize;
        }
    }

    /**
     * A horizontally scrolling row of images.
     */
    public static class Scroll {
        public final String backgroundColor;
        /**
         * The list reference is stored as passed, so later changes by its owner show through.
         */
        public final List<AdResource> images;

        public Scroll(String backgroundColor, List<AdResource> images) {
            this.backgroundColor = backgroundColor;
            this.images = images;
        }
    }
}
