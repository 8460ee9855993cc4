/*
 * Shows an HTML ad in a WebView, with the same corner controls as the panel view. hide must run
 * first: it creates a new WebView and loads the wrapped HTML into it, leaving it GONE, with a
 * QuestionnaireCallback receiving the page events. show then sizes the WebView from the ad's
 * design size and makes it visible. It attaches the corner controls inside the WebView for tall
 * portrait interstitials, or to the overlay otherwise, then adds the WebView to the container and
 * fades it in. clear detaches whatever show attached.
 */
package app.ad;

import app.ad.error.AdContent;
import app.ad.error.model.Ad;
import app.ad.error.model.AdResource;
import app.ad.error.model.html.HtmlContent;
import app.ad.error.resource.AdResourceStore;
import app.util.text.StringUtil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.five_corp.ad.FiveAdFormat;

public class WebAdView implements AdViewport {
    public static final String TAG = "a.b.a.Ya";

    /**
     * Page events that loadHtml routes to the listener through MacroWebViewClient.
     */
    interface WebAdListener {
        void onProgress(int progress);

        void onClose();

        void onClick();

        void onError(Throwable e);
    }

    public final Context context;
    /**
     * Resolves ad resources to local file paths, which are substituted into the HTML.
     */
    public final AdResourceStore imageResolver;
    public final AdContent adData;
    public final BounceLayout layoutSpec;
    public final VideoPlayerView theme;
    public final FrameLayout container;
    public final FrameLayout overlay;
    public final LegacyAdController adState;
    /**
     * Holds the HTML markup, its design width and height, and an optional list of named resources.
     */
    public final HtmlContent adSpec;

    /**
     * Created by hide and replaced on each hide call. show does nothing while it is null.
     */
    public WebView webView;
    public View topRightView;
    public View topLeftView;
    public FrameLayout bottomRightView;

    public WebAdView(Context context, AdResourceStore imageResolver, AdContent adData, BounceLayout layoutSpec, VideoPlayerView theme, FrameLayout container, FrameLayout overlay, LegacyAdController adState, HtmlContent adSpec) {
        this.context = context;
        this.imageResolver = imageResolver;
        this.adData = adData;
        this.layoutSpec = layoutSpec;
        this.theme = theme;
        this.container = container;
        this.overlay = overlay;
        this.adState = adState;
        this.adSpec = adSpec;
    }

    @Override
    public void show() {
        // Without a prior hide call there is no WebView to show, so the method returns before
        // creating any views.
        if (webView == null) {
            return;
        }

        // Uses the same design-to-display scaling as the panel. For example, markup width 300,
        // padding.right 1080 and ad width 640 give 300*1080/640 = 506 pixels.
        final FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(
                adSpec.width * layoutSpec.padding.right / adData.ad.size.width,
                adSpec.height * layoutSpec.padding.bottom / adData.ad.size.height
        );
        // Centers the WebView in the container instead of offsetting it with margins.
        rp.gravity = Gravity.CENTER;

        // loadHtml left the view GONE; it becomes visible only here.
        webView.setVisibility(View.VISIBLE);

        Ad.SlotInfo.Placement placement = layoutSpec.findBounds(adData.format, adState.getAdSettings());

        // Inner placement needs both the portrait interstitial format and an ad no wider than it
        // is tall. A portrait interstitial with a wide ad uses the overlay layout.
        final boolean portrait =
                adData.format == FiveAdFormat.INTERSTITIAL_PORTRAIT &&
                adData.ad.size.width <= adData.ad.size.height;

        topRightView = AdViewFactory.createTopRightView(context, theme, adState);
        topLeftView = AdViewFactory.createTopLeftView(context, theme, adState);
        bottomRightView = AdViewFactory.createBottomRightView(context, adState);

        final boolean interstitial =
                adData.format == FiveAdFormat.INTERSTITIAL_LANDSCAPE ||
                adData.format == FiveAdFormat.INTERSTITIAL_PORTRAIT;

        // Same visibility rules as the panel view: interstitials always show the top-right
        // control, and other slots need an AFTER_VIEW_THROUGH or ALL_TIME rule.
        final boolean allowTopRight = interstitial || (placement != null &&
                (placement.topRightRule == Ad.SlotInfo.Trigger.AFTER_VIEW_THROUGH ||
                placement.topRightRule == Ad.SlotInfo.Trigger.ALL_TIME));

        final boolean allowTopLeft = placement != null &&
                (placement.topLeftRule == Ad.SlotInfo.Trigger.AFTER_VIEW_THROUGH ||
                placement.topLeftRule == Ad.SlotInfo.Trigger.ALL_TIME);

        final boolean allowBottomRight = placement != null &&
                (placement.bottomRightRule == Ad.SlotInfo.Trigger.AFTER_VIEW_THROUGH ||
                placement.bottomRightRule == Ad.SlotInfo.Trigger.ALL_TIME);

        if (allowTopRight) {
            final int pos = (int)(1.0 * layoutSpec.containerSize.right * (placement != null ? placement.topRightRatio : 0.09375));
            // In portrait mode the control goes inside the WebView, sized against its scaled width
            // and height, so it sits on the ad rather than the container.
            if (portrait) {
                webView.addView(topRightView,
                        AdViewFactory.createInnerParams(Ad.SlotInfo.Corner.TOP_RIGHT, pos, 0, rp.width, rp.height));

            } else {
                overlay.addView(topRightView,
                        AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.TOP_RIGHT, pos, 0, layoutSpec.containerSize.right, layoutSpec.containerSize.bottom));
            }
        }

        if (allowTopLeft) {
            // placement cannot be null here, because allowTopLeft requires it.
            final int pos = (int)(1.0 * layoutSpec.containerSize.right * placement.topLeftRatio);
            if (portrait) {
                webView.addView(topLeftView,
                        AdViewFactory.createInnerParams(Ad.SlotInfo.Corner.TOP_LEFT, pos, 0, rp.width, rp.height));
            } else {
                overlay.addView(topLeftView,
                        AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.TOP_LEFT, pos, 0, layoutSpec.containerSize.right, layoutSpec.containerSize.bottom));
            }
        }

        if (allowBottomRight) {
            final int pos = (int)(1.0 * layoutSpec.containerSize.right * placement.bottomRightRatio);
            if (portrait) {
                webView.addView(bottomRightView,
                        AdViewFactory.createInnerParams(Ad.SlotInfo.Corner.BOTTOM_RIGHT, pos, 0, rp.width, rp.height));
            } else {
                // The outer bottom-right control is positioned against the ad area's far edges,
                // which are the bounds origin plus the displayed size.
                overlay.addView(bottomRightView,
                        AdViewFactory.createOuterParams(Ad.SlotInfo.Corner.BOTTOM_RIGHT, pos, 0, layoutSpec.bounds.left + layoutSpec.padding.right, layoutSpec.bounds.top + layoutSpec.padding.bottom));
            }
        }

        // Added after the corner views, so any controls placed inside the WebView arrive with it.
        container.addView(webView, rp);

        // Starts AdViewFactory's fade-in, built with the value 300, once the view is attached.
        webView.startAnimation(AdViewFactory.fadeIn(300L));
    }

    @Override
    public void hide() {
        // Each call builds a new WebView. clear detaches only the instance referenced at that
        // time.
        webView = new WebView(context);
        loadHtml(webView, imageResolver, adSpec, adData.ad.resource, new QuestionnaireCallback(this));
    }

    @Override
    public void clear() {
        ViewUtils.removeFromParent(webView);
        ViewUtils.removeFromParent(topRightView);
        ViewUtils.removeFromParent(topLeftView);
        ViewUtils.removeFromParent(bottomRightView);
    }

    @Override
    public FrameLayout getContainer() {
        // Null until show has run.
        return bottomRightView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void loadHtml(WebView webView, AdResourceStore adResourceStore, HtmlContent markup, AdResource screen, WebAdListener listener) {
        // Wraps the markup in a full document with a UTF-8 charset and a viewport fixed to the
        // design width, so width 320 yields content='width=320px'. With the wide-viewport and
        // overview settings below, the WebView scales that page to its own width.
        final StringBuilder sb = new StringBuilder("<html><head>");
        sb.append("<meta charset='utf-8' />");
        sb.append(String.format("<meta name='viewport' content='width=%dpx' />", markup.width));
        sb.append("</head><body style='margin:0;padding:0'>");
        String html = markup.html;

        // Template macros are replaced with local file paths and callback URLs.
        final String imagePath = adResourceStore.getPath(screen);
        // When the screen resource has no local path, the image macro is left in the markup
        // unchanged.
        if (imagePath != null) {
            html = html.replace("{{image}}", "file://" + imagePath);
        }

        // These replacements are literal: each named macro becomes a fixed endpoint URL on the
        // macro host.
        html = html.replace("{{install-url}}", "https://macro.adserver.example/click");
        html = html.replace("{{back-url}}", "https://macro.adserver.example/closeDeprecated");
        html = html.replace("{{replay-url}}", "https://macro.adserver.example/replay");
        // The regex replacement keeps the digits through $1, so the choice2 macro maps to the
        // choice2 endpoint. A choice macro without digits is not matched.
        html = html.replaceAll("\\{\\{choice([0-9]+)-url\\}\\}", "https://macro.adserver.example/choice$1");

        // A null resource list is skipped. Each resource whose path resolves replaces every
        // matching resource macro by name, and unresolved macros stay in the markup.
        if (markup.resources != null) {
            for (AdResource i : markup.resources) {
                final String path = adResourceStore.getPath(i);
                if (path != null) {
                    html = html.replace(StringUtil.newBuilder("{{resource:").append(i.name).append("}}").toString(), "file://" + path);
                }
            }
        }

        sb.append(html);
        sb.append("</body></html>");

        final String rendered = sb.toString();
        WebSettings webSettings = webView.getSettings();
        // JavaScript is on for the ad markup, and zoom is off so the scaled page stays fixed.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);

        webView.setBackgroundColor(Color.WHITE);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollbarOverlay(true);
        // Hidden until show makes it visible.
        webView.setVisibility(View.GONE);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.setOnLongClickListener(new LongClickConsumer());
        // Page events go through MacroWebViewClient to the given listener.
        webView.setWebViewClient(new MacroWebViewClient(listener));
        webView.loadDataWithBaseURL("", rendered, "text/html", "UTF-8", "");
    }

    /**
     * Static accessors for callbacks outside this class. setTopLeftView returns the view it stores
     * so the caller can use it inline.
     */
    public static LegacyAdController getAdState(WebAdView webAdView) {
        return webAdView.adState;
    }

    public static VideoPlayerView getTheme(WebAdView webAdView) {
        return webAdView.theme;
    }

    public static View setTopLeftView(WebAdView webAdView, View v) {
        webAdView.topLeftView = v;
        return v;
    }

    public static View getTopLeftView(WebAdView webAdView) {
        return webAdView.topLeftView;
    }
}
