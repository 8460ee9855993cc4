/*
 * Polls whether a WebView counts as viewable and mirrors the answer into the page's JavaScript as
 * a global flag. Each run combines a size check from ViewUtils with a test that the view's
 * on-screen rectangle covers more than half of its parent's area. It compares the result with the
 * value kept from the previous run and runs a JavaScript assignment only when the value changes.
 * It then posts itself again on the owner's handler 200 ms later, so each run schedules the next.
 */
package app.ad;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;

public class DocumentViewabilityChecker extends SafeTask {
    public final WebViewAdBridge owner;
    public final WebView webView;
    /**
     * Last value sent to the page; it starts false, so nothing is sent until the view first
     * becomes viewable.
     */
    public boolean documentViewable = false;

    public DocumentViewabilityChecker(final WebViewAdBridge owner, final WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void execute() {
        final Context context = this.webView.getContext();
        final boolean sufficientSize;
        if (context != null) {
            sufficientSize = ViewUtils.isViewVisible(context, this.webView);
        } else {
            // Without a context the size check cannot run, so the view counts as too small.
            sufficientSize = false;
        }

        // webviewの表示面積が親ビューの面積の半分を超えるか調べる
        final ViewParent parent = this.webView.getParent();
        final boolean webViewVisible;
        if (parent != null && parent instanceof ViewGroup) {
            final ViewGroup parentView = (ViewGroup) parent;
            final int parentArea = parentView.getWidth() * parentView.getHeight();
            final int halfParentArea = parentArea / 2;
            final View childView = this.webView;
            int visibleWidth = 0;
            int visibleHeight = 0;
            final Rect rect = new Rect();
            final boolean visibleRectNotEmpty = childView.getGlobalVisibleRect(rect);
            // Any negative edge rejects the whole rectangle and leaves the area at 0; e.g. a rect
            // of 0,0,800,400 under a 1000 by 600 parent gives 320000 against a half-area of
            // 300000, so the view counts as visible.
            if (visibleRectNotEmpty && rect.left >= 0 && rect.right >= 0 && rect.top >= 0 && rect.bottom >= 0) {
                visibleWidth = rect.right - rect.left;
                visibleHeight = rect.bottom - rect.top;
            }
            final int webViewVisibleArea = visibleWidth * visibleHeight;
            // The test is strictly greater, so covering exactly half is not enough, and a parent
            // of zero size lets any nonzero visible area pass.
            webViewVisible = webViewVisibleArea > halfParentArea;
        } else {
            webViewVisible = false;
        }

        // document_viewableが変化したら反映する
        final boolean newDocumentViewable = sufficientSize && webViewVisible;

        // Only transitions are pushed, so the page sees one assignment per change rather than one
        // every 200 ms.
        if (newDocumentViewable && !this.documentViewable){
            this.webView.loadUrl("javascript:window.five__document_viewable = true;");
        }
        else if (!newDocumentViewable && this.documentViewable) {
            this.webView.loadUrl("javascript:window.five__document_viewable = false;");
        }
        this.documentViewable = newDocumentViewable;

        // 次のタイマーを登録
        WebViewAdBridge.getHandler(this.owner).postDelayed(this, 200);
    }
}
