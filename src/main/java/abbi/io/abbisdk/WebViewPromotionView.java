package abbi.io.abbisdk;

import android.content.Context;
import android.net.UrlQuerySanitizer;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class WebViewPromotionView extends BasePromotionView {


    private Context viewContext;
    /**
     * The ad-space size in dp is filled by getUrl from the "adspace_width" and "adspace_height"
     * query parameters. It stays 0 when those parameters are absent.
     */
    private int adspaceWidth;
    private int adspaceHeight;
    JSONObject promotion;

    /**
     * promotion and viewContext must be set before drawPromotion, which runs inside the constructor
     * and uses both.
     */
    public WebViewPromotionView(Context context, JSONObject promotionJson,  MessageFragment fragment, int width, int height, PromotionMode mode) {
        super(context, promotionJson, fragment,  width, height, true, false, false, mode);
        this.promotion = promotionJson;
        this.viewContext = context;
        drawPromotion();
    }

    /**
     * getUrl must run before setSize because it fills adspaceWidth and adspaceHeight. Those dp
     * values are converted to pixels here, and this call overrides any size getUrl set from
     * {WIDTH} and {HEIGHT}.
     */
    private void drawPromotion() {

        try {

            String url = getUrl();

            super.setSize(ViewGenerator.dpToPx(this.viewContext,adspaceWidth), ViewGenerator.dpToPx(this.viewContext,adspaceHeight));

            fetchHtml(url);


        } catch (Exception e) {
            valid=false;
            SdkLog.logWithLevel("Failed to create promotion : "+getClass().getSimpleName(), getClass().getName(), LogLevel.INFO);
        }



    }
    private void fetchHtml(String url)
    {
        // The request's host is taken from the URL itself, and the callback holds this view so the
        // response can reach showHtml.
        AsyncHttpRequest request = WebApiFactory.createWebApi(getApiServer(url), url, new JSONObject(), new HtmlResponseCallback(this));
        request.execute();

    }



    /**
     * Returns only the host name of the URL, without scheme, port or path, or null when the URL is
     * malformed.
     */
    private String getApiServer(String url)
    {
        String host = null;
        try {
            URL u = new URL(url);
            host = u.getHost();
        }  catch (MalformedURLException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("==ERR Failed process getApiServer"+e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        }
        return host;
    }

    /**
     * The substitutions happen in order: {IP} becomes a fixed address, {UA} and {DID} are removed,
     * and {WIDTH} and {HEIGHT} are replaced only when both are present. With an inherited size of
     * 320x50, for example, {WIDTH} becomes "320" and {HEIGHT} becomes "50". A missing "widgets" or
     * "api" object throws before the try, and drawPromotion catches it.
     */
    private String getUrl()
    {

        String url = "";

        JSONObject widgetOb= this.config.optJSONObject("widgets").optJSONObject("api");

        try {
             url = widgetOb.optString("uri");

            url=url.replace("{IP}", "1.1.1.1");
            url=url.replace("{UA}", "");
            url=url.replace("{DID}", "");


            if(url.contains("{WIDTH}") && url.contains("{HEIGHT}")) {

                int width = size.x;
                int height = size.y;

                url=url.replace("{WIDTH}", Integer.toString(width));
                url=url.replace("{HEIGHT}", Integer.toString(height));


                super.setSize(width,height);
            }

            // read the ad space size from the query parameters
            android.net.UrlQuerySanitizer sanitizer = new android.net.UrlQuerySanitizer();

            // Unregistered parameters are allowed so the ad-space values can be read without
            // registering them. getValue returns null when a parameter is absent. A non-numeric
            // value makes parseInt throw, which is caught below; the URL is still returned with
            // its substitutions.
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);
            String value = sanitizer.getValue("adspace_height");

            if (value != null)
                adspaceHeight = Integer.parseInt(value);


            value = sanitizer.getValue("adspace_width");
            if (value != null)
                adspaceWidth = Integer.parseInt(value);


        } catch (Exception e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("Failed process WebView getUrl : "+e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        }

        return url;
    }


    /**
     * This is called from HtmlResponseCallback once the response arrives, and each call adds a new
     * WebView and sends another impression. Setting a WebViewClient keeps page navigation inside
     * the WebView. The null base URL loads the markup without an origin.
     */
    public void showHtml(String html)
    {

        WebView webview =  new WebView(ABBI.getContext());
        webview.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        webview.setWebViewClient(new WebViewClient());
        webview.setWebChromeClient(new WebChromeClient());

        final long promotionId = promotion.optLong("promotion_id");

        StatsTracker.getInstance().sendPromoImpression(promotionId);

        webview.setOnTouchListener(new PromotionClickListener(this, promotionId));

        addView(webview);

    }




}
