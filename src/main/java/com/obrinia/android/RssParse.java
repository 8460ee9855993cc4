/*
 * Downloads feeds and web pages and turns their entries into lists of RssItem. There are three
 * kinds of source: raw RSS XML read with HttpURLConnection and a pull parser, RSS read with OkHttp
 * and jsoup, and HTML listing pages whose selectors are picked by a numeric type. Most methods
 * first check the source URL against BlogFilter. After parsing they check the first item's link
 * and the site title, then pass the source to AddBlogFilter. Parsers also write per-card counts
 * and page numbers into the CommonParam singleton. SortLatestRssItemNo merges several per-source
 * lists into one list ordered by date.
 */
package com.obrinia.android;

import android.os.Build;
import android.util.Log;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import kotlin.text.Charsets;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has only static methods and keeps no fields of its own; any state that lasts between calls is
 * held by the BlogFilter and CommonParam singletons.
 */
public class RssParse {

    /**
     * Fetches urlpath and returns its whole body as one string, or "" when the URL is blocked, the
     * final status is not 200, or a MalformedURLException or IOException occurs. At most one
     * redirect is followed, by hand.
     */
    public static String getRss(String urlpath){
        String result = "";
        BlogFilter blogFilter = BlogFilter.getInstance();
        // The block check comes before any network access, so a blocked URL costs no request.
        if(blogFilter.IsBlockBlogUrl(urlpath,"")) return result;
        try {
            URL url = new URL(urlpath);

            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            // Automatic redirects are off so that 301, 302 and 303 reach the switch below. Only
            // one hop is taken, so a second redirect ends as a non-200 status and gives "".
            con.setInstanceFollowRedirects(false);
            con.setDoInput(true);
            // Both timeouts are 30 seconds; a timeout surfaces as an IOException and yields "".
            con.setConnectTimeout(30 * 1000);
            con.setReadTimeout(30 * 1000);
            con.connect();
            int statusCode = con.getResponseCode();
            switch(statusCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                    Log.d("Debug RssParse", "Redirect StatusCode:" + statusCode);
                    // A missing or relative Location makes new URL throw MalformedURLException,
                    // which the catch below turns into the "" result.
                    String location = con.getHeaderField("Location");
                    url = new URL(location);
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("GET");
                    con.setInstanceFollowRedirects(false);
                    con.setDoInput(true);
                    con.setConnectTimeout(30 * 1000);
                    con.setReadTimeout(30 * 1000);
                    con.connect();
                    statusCode = con.getResponseCode();
            }
            // Only a 200 response is read; any other final code is just logged.
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream in = con.getInputStream();
                StringBuffer sb = new StringBuffer();
                // The body is decoded as UTF-8 whatever charset the server declares. readLine
                // drops line endings, so lines are joined with no separator.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charsets.UTF_8));
                for (;;) {
                    String str = reader.readLine();
                    if (str == null) {
                        break;
                    }
                    sb.append(str);
                }
                result = sb.toString(); // RSS
                in.close();
            }
            else{
                // エラーログ
                Log.d("Debug RssParse", "Error StatusCode:" + statusCode + "(" + urlpath +")");
            }
        } catch (MalformedURLException e) {
            // The failure is only printed, and result keeps its value.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    //RSSアイテムタグのリストを作る
    public static List<RssItem> parse(int card_index, String rss_string) {
        // Walks the XML events and tracks the last start tag in tag, plus a state in item_flag.
        // The value -1 means before the first item, where header title and link text feed toptitle
        // and toplink. The value 1 means inside an item, and 0 means after an item ended. Text
        // events fill the current item only when the last start tag matches.
        List<RssItem> stories = new ArrayList<>();

        XmlPullParser xmlPullParser = Xml.newPullParser();
        try{
            // A failure here is only logged; the walk below runs inside its own catch, which ends
            // it on any exception.
            xmlPullParser.setInput(new StringReader(rss_string));
        } catch (XmlPullParserException e) {
            Log.d("Debug ParseRss",e.getMessage());
        }
        String toptitle = "";
        String toplink = "";
        // Counts every closing item tag, including items dropped below for their date; this count,
        // not the kept count, goes into CommonParam.
        int get_abs_count = 0;
        try {
            // ブログエントリアイテムの作成
            RssItem item = new RssItem();

            int event_type = xmlPullParser.getEventType();
            String tag = "";
            int item_flag = -1;
            while (event_type != XmlPullParser.END_DOCUMENT) {
                if (event_type == XmlPullParser.START_DOCUMENT || event_type == XmlPullParser.END_DOCUMENT) {
                    //読み飛ばす
                }else if (event_type == XmlPullParser.START_TAG) {
                    tag = xmlPullParser.getName();
                    // Each item start tag gets a fresh RssItem, so fields from one item never
                    // carry into the next.
                    if (tag.equals("item")) {
                        item = new RssItem();
                        item_flag = 1;
                    }
                }else if (event_type == XmlPullParser.END_TAG) {
                    if (xmlPullParser.getName().equals("item")) {
                        get_abs_count++;
                        item.setTopTitle(toptitle);
                        Date now = new Date();
                        // Only items dated strictly before now are kept; an item dated now or
                        // later is still counted in get_abs_count.
                        if(now.after(item.getDate())) {
                            // 通常のRSS
                            stories.add(item);
                        }
                        // After the first item closes, item_flag is 0, so no later header text can
                        // change toptitle or toplink.
                        item_flag = 0;
                    }
                }
                else if(event_type == XmlPullParser.TEXT){
                    String text_tag = xmlPullParser.getText();
                    if(item_flag == 1) {
                        // tag is cleared after each match. Otherwise the whitespace text between a
                        // closing title tag and the next start tag would overwrite the title.
                        // Because of the reset, at most one setter fires for each text event.
                        if (tag.equals("title")) {
                            item.setTitle(text_tag);
                            tag = "";
                        }
                        if (tag.equals("pubDate")) {
                            item.setPubDate(text_tag);
                            tag = "";
                        }
                        else if (tag.equals("date")) {
                            item.setPubDate(text_tag);
                            tag = "";
                        }
                        if (tag.equals("link")) {
                            item.setLink(text_tag);
                            tag = "";
                        }
                    }else if(item_flag == -1){
                        if (tag.equals("title")) {
                            // Only the first title before any item is used, so a later header
                            // title, such as one inside an image block, is ignored.
                            if(toptitle.equals("")){
                                // 最初のタイトルだけ使う
                                toptitle = text_tag;
                            }
                        }
                        else if (tag.equals("link") && toplink.equals("")) {
                            toplink = text_tag;
                        }
                    }
                }
                //次のイベントを取得
                event_type = xmlPullParser.next();
            }
        } catch (Exception e) {
            //例外処理
            Log.d("Debug ParseRss",e.getMessage());
        }
        BlogFilter blogFilter = BlogFilter.getInstance();
        // A feed whose first kept link or title is blocked gives null here, before CommonParam is
        // touched, so its counters stay as they were.
        if(!stories.isEmpty() && blogFilter.IsBlockBlogUrl(stories.get(0).getLink(),toptitle)) return null;
        // ニュースリストカードとしては正常
        CommonParam cp = CommonParam.getInstance();
        // One index space covers two lists. For example, with GetNewsListSize 5, card_index 3
        // writes news slot 3, while card_index 7 writes feed slot 7 - 5 = 2.
        if(card_index < cp.GetNewsListSize()){
            cp.SetNewsListRss(card_index, get_abs_count);
            cp.SetNewsListPage(card_index,2);
        }else{
            cp.SetFeedNewsListRss(card_index - cp.GetNewsListSize() , get_abs_count);
            cp.SetFeedNewsListPage(card_index - cp.GetNewsListSize(), 2);
        }
        // The counters are written before this check, so a feed with zero kept items still records
        // its item count and page 2.
        if(stories.size() == 0) return null;
        //ブロックリストに登録して無ければ加える
        blogFilter.AddBlogFilter(toplink,toptitle);
        return stories;
    }

    public static List<RssItem> parseFeedRssSource(int card_index, String source_url, String device_ua_string, boolean get_top_only) throws IOException {
        // Fetches an RSS feed with OkHttp and reads it with jsoup's HTML parser. That parser
        // lowercases tag names, hence the pubdate selector. It also treats link as an empty tag,
        // so entry URLs come from comments or from text. Network errors are thrown as IOException,
        // not caught. With get_top_only set, counters and AddBlogFilter are skipped.
        List<RssItem> items= new ArrayList<>();

        CommonParam cp = CommonParam.getInstance();
        BlogFilter blogFilter = BlogFilter.getInstance();
        if(blogFilter.IsBlockBlogUrl(source_url,"")) return null;
        String top_title = "";
        String news_title = "";
        String datetime   = "";
        String comments_url = "";
        String News_url   = "";

        InputStream body;
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null);
        // The TLS helper runs on the builder before the timeouts are added and the client is
        // built.
        okBuilder = enableTls12OnPreLollipop(okBuilder);
        OkHttpClient client = okBuilder
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(new URL(source_url))
                .header("User-Agent",device_ua_string)
                .build();
        // execute is synchronous and blocks the calling thread until the response headers arrive.
        Response response = client.newCall(request).execute();
        body = response.body().byteStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(body, Charsets.UTF_8));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        Document doc = Jsoup.parse(sb.toString());
        // The first title in document order is the channel title, since it comes before every item
        // title.
        top_title = doc.select("title").first().text();
        // Two fixed site titles give null, but only when get_top_only is set; a full fetch of
        // those sites goes on as usual.
        if(get_top_only && (top_title.equals("ホロライブびより") || top_title.equals("にじさんじびより"))){
            return null;
        }
        // vtuber-matomato
        if(source_url.equals("https://vtuber-matomato.com/feed")){
            top_title = "Vtuberまとまと";
        }
        Elements elements = doc.select("item");

        for (Element element : elements) {
            // ブログエントリアイテムの作成
            RssItem item = new RssItem();

            news_title = element.select("title").text();
            datetime = element.select("pubdate").text();
            // Only the comments text is read here; without it, a URL is looked for in the item
            // text below.
            comments_url = element.select("comments").text();
            // commentsが無い場合
            if(comments_url.equals("")){
                // descriptionにリンクが書いてある
                String desc = element.text();
                // The link runs from the first "http" through the end of the first ".html" after
                // it; the +5 is the length of ".html". For example, with "http" at 10 and ".html"
                // at 30, the slice is characters 10 to 34. Text without such a link gives "", and
                // the item is left out below.
                int start = desc.indexOf("http"), end = desc.indexOf(".html", start);
                News_url = (start < 0 || end < 0) ? "" : desc.substring(start, end + 5);
                // Pattern for RFC 822 style dates with an English day and month name and a numeric
                // zone. Reformatting without a zone gives the time in the device's default time
                // zone.
                SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                try {
                    Date date = format.parse(datetime);
                    datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                }catch (Exception e){
                    // If parsing fails, the raw text is kept with ":00" added. Even an empty
                    // pubdate becomes ":00", so such items still pass the check below.
                    datetime = datetime + ":00";
                }
            }else{
                // The comments URL is cut at the first "#", so "P#comments" becomes "P"; a URL
                // without "#" is kept whole.
                News_url = comments_url.split("#")[0];
                SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
                try {
                    Date date = format.parse(datetime);
                    datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                }catch (Exception e){
                    Log.d("Debug ParseFeedRss",e.getMessage());
                    // Unlike the other branch, a bad date clears datetime here, so the item is
                    // skipped.
                    datetime = "";
                }
            }
            // An item is stored only when title, date and URL are all non-empty.
            if(!news_title.isEmpty() && !datetime.isEmpty() && !News_url.isEmpty()){
                item.setTopTitle(top_title);
                item.setTitle(news_title);
                item.setPubDate(datetime);
                item.setLink(News_url);
                items.add(item);
                // Records the date for each URL under this card. This happens in the loop, so it
                // is done even when the block check below then returns null.
                cp.SetFeedNewsDate(card_index, News_url, datetime);
            }
        }
        if(!items.isEmpty() && blogFilter.IsBlockBlogUrl(items.get(0).getLink(),top_title)) return null;
        // ニュースリストカードとしては正常
        if(!get_top_only) {
            // card_index is used directly as the feed-list index here; parse subtracts
            // GetNewsListSize first.
            cp.SetFeedNewsListRss(card_index, items.size());
            cp.SetFeedNewsListPage(card_index, 2);
            if(items.size() > 0){
                //ブロックリストに登録して無ければ加える
                blogFilter.AddBlogFilter(source_url, top_title);
            }
        }
        // Unlike parse, an empty result is returned as an empty list, not null.
        return items;
    }

    public static List<RssItem> parseUrlSource(String source_url, String device_ua_string) throws IOException {
        // Scrapes an HTML page whose entries are .article-list elements inside section elements.
        // It uses a plain URLConnection with no timeouts set. IOException is thrown to the caller,
        // and null is returned when the source is blocked or nothing usable is found.
        List<RssItem> items= new ArrayList<>();
        BlogFilter blogFilter = BlogFilter.getInstance();
        if(blogFilter.IsBlockBlogUrl(source_url,"")) return null;
        URL url = new URL(source_url);
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("User-Agent",device_ua_string);

        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), Charsets.UTF_8));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        Document doc = Jsoup.parse(sb.toString());
        String top_title = doc.select("title").first().text();
        // Cuts the page title at its first " - ", so "Site - Tagline" becomes "Site". The check is
        // index > 0, so a title that starts with " - " is kept whole.
        int index = top_title.indexOf(" - ");
        if(index > 0) top_title = top_title.substring(0,index);

        Elements articles = doc.select("section").select(".article-list");
        for (Element article : articles) {
            // ブログエントリアイテムの作成
            RssItem item = new RssItem();
            String news_title = article.select("h2").text();
            // The date comes from the datetime attribute of the time element, not from its visible
            // text.
            String date = article.select("time").attr("datetime");
            Elements links = article.select("a");
            String News_url = "";
            // httpを含む最初のリンクを使う
            for (Element link : links) {
                String href = link.attr("href");
                if(href.contains("http")) {
                    News_url = href;
                    break;
                }
            }
            if(!news_title.isEmpty() && !date.isEmpty() && !News_url.isEmpty()){
                // 未来日付は除外
                item.setTopTitle(top_title);
                item.setTitle(news_title);
                item.setPubDate(date);
                item.setLink(News_url);
                Date now = new Date();
                // Future-dated entries are left out, as in parse.
                if(now.after(item.getDate())) items.add(item);
            }
        }
        if(items.size() == 0) return null;
        // Only the first kept item's link is checked along with the page title.
        if(blogFilter.IsBlockBlogUrl(items.get(0).getLink(),top_title)) return null;
        //ブロックリストに無ければ加える
        blogFilter.AddBlogFilter(source_url, top_title);
        return items;
    }

    /**
     * Fetches a listing page the same way as parseFeedRssSource, then hands the parsed document to
     * parseFeedUrlSearchType. type must be a decimal number; any other string throws
     * NumberFormatException there. ismulti picks the paging suffix and the hour lookup.
     */
    public static List<RssItem> parseFeedUrlSource(String source_url, String type, String device_ua_string, int ismulti) throws IOException {
        BlogFilter blogFilter = BlogFilter.getInstance();
        if(blogFilter.IsBlockBlogUrl(source_url,"")) return null;
        InputStream body;
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null);
        okBuilder = enableTls12OnPreLollipop(okBuilder);
        OkHttpClient client = okBuilder
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(new URL(source_url))
                .header("User-Agent",device_ua_string)
                .build();
        Response response = client.newCall(request).execute();
        body = response.body().byteStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(body, Charsets.UTF_8));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        Document doc = Jsoup.parse(sb.toString());
        // type毎　エントリーリストの特定
        return parseFeedUrlSearchType(source_url, type, ismulti, doc);
    }

    private static List<RssItem> parseFeedUrlSearchType(String source_url, String type, int ismulti, Document doc) {
        // Each supported type fixes where the site title is read, which elements are entry
        // containers, and the selector in targets[0] that finds entries within them; targets[1] is
        // used by type 2 only. Types outside the listed cases, such as 12, give null. A required
        // element that is absent makes first() return null and throws.
        String top_title;
        List<RssItem> items= new ArrayList<>();
        int which = Integer.parseInt(type);
        Elements elements;
        String[] targets;
        int grid_type = 0;
        switch(which){
            case 0:
                top_title = doc.select(".site-name-text").first().text();
                elements = doc.select("#list");
                targets = new String[1];
                targets[0] = "a";
                break;
            case 1:
                top_title = doc.select("#logo").first().text();
                elements = doc.select(".cardtype");
                targets = new String[1];
                targets[0] = "a";
                break;
            case 2:
                top_title = doc.select(".siteTitle__img").first().attr("alt");
                elements = doc.select(".archive");
                targets = new String[2];
                targets[0] = ".heading-archive a";
                targets[1] = ".icon-calendar";
                break;
            case 3:
                top_title = doc.select("#logo img").first().attr("alt");
                elements = doc.select(".wrap-post-box");
                // Type 3 falls back to the grid layout when no list boxes exist; grid_type then
                // changes where the date is found.
                if(elements.size() == 0) {
                    // グリッド表示のページ
                    elements = doc.select(".wrap-grid-post-box");
                    grid_type = 1;
                }
                targets = new String[1];
                targets[0] = ".post-title";
                break;
            case 4:
                top_title = doc.select("meta[property='og:title']").first().attr("content");
                elements = doc.select(".entry");
                targets = new String[1];
                targets[0] = "section";
                break;
            case 5:
                top_title = doc.select("#site-info").first().text();
                elements = doc.select(".post-list");
                targets = new String[1];
                targets[0] = ".post-list-link";
                break;
            case 6:
            case 7:
            case 11:
                // These types read the alt without first(), so a missing logo gives an empty title
                // rather than an exception.
                top_title = doc.select(".site-name-text > img").attr("alt");
                elements = doc.select("#list");
                targets = new String[1];
                targets[0] = "a";
                break;
            case 8:
                top_title = doc.select("#site-info a").attr("title");
                elements = doc.select(".post-list");
                targets = new String[1];
                targets[0] = ".post-list-link";
                break;
            case 9:
            case 10:
                top_title = doc.select("meta[property='og:title']").first().attr("content");
                elements = doc.select(".entry-list_style01");
                targets = new String[1];
                targets[0] = ".entry_inner";
                break;
            case 13:
                top_title = doc.select(".c-headLogo__link").attr("title");
                elements = doc.select(".p-postList");
                targets = new String[1];
                targets[0] = ".p-postList__item";
                break;
            case 50:
                top_title = doc.select(".site-name-text").first().text();
                elements = doc.select("#list");
                targets = new String[1];
                targets[0] = "a";
                break;
            default:
                return null;
        }

        // Every match of targets[0] in every container can give an item, so one container may give
        // several items.
        for (Element element : elements) {
            String datetime = "";
            String news_title = "";
            String News_url = "";

            Elements m_elements = element.select(targets[0]);
            for (Element chunks : m_elements) {
                // These types read the URL, title and date from the anchor itself: its href, its
                // title attribute and the text of a .post-date inside it.
                if(which == 0 || which == 6 || which == 7 || which == 11 || which == 50){
                    News_url = chunks.attr("href");
                    news_title = chunks.attr("title");
                    datetime = chunks.select(".post-date").text();
                }else if(which == 1){
                    News_url = chunks.attr("href");
                    news_title = chunks.select("img").first().attr("alt");
                    datetime = chunks.select("time").first().attr("datetime");
                }else if(which == 2){
                    News_url = chunks.attr("href");
                    news_title = chunks.text();
                    // The date sits two levels up, in the .icon-calendar under the grandparent.
                    datetime = chunks.parent().parent().select(targets[1]).text();
                }else if(which == 3){
                    News_url = chunks.select("a").attr("href");
                    news_title = chunks.select("a").attr("title");
                    if(grid_type == 0){
                        // In list layout the date is on the element right after the title. In grid
                        // layout it is on a time inside the element that follows the title's
                        // parent.
                        datetime = chunks.nextElementSibling().attr("datetime");
                    }else{
                        datetime = chunks.parent().nextElementSibling().select("time").attr("datetime");
                    }

                }else if(which == 4){
                    News_url = chunks.select(".entry-permalink a").attr("href");
                    // Falls back to the first anchor in the entry when no permalink anchor exists.
                    if(News_url.equals("")) News_url = chunks.select("a").first().attr("href");
                    news_title = chunks.select("h2").first().text();
                    datetime = chunks.select("time").attr("datetime");
                }else if(which == 8 || which == 5){
                    News_url = chunks.attr("href");
                    news_title = chunks.select(".post-list-title").first().text();
                    datetime = chunks.select(".post-list-date").attr("datetime");
                }else if(which == 9 || which == 10){
                    News_url = chunks.select(".entry_title a").attr("href");
                    news_title = chunks.select("h2").first().text();
                    // 日本語の日付表記を yyyy-M-d H:m:00 形式に変換
                    datetime = chunks.select(".entry_date_item").first().text();
                    datetime = datetime.replace("公開日:", "");
                    datetime = datetime.replace("年", "-");
                    datetime = datetime.replace("月", "-");
                    datetime = datetime.replace("日", " ");
                    datetime = datetime.replace("時", ":");
                    datetime = datetime.replace("分", ":00");
                }
                else if(which == 13){
                    News_url = chunks.select(".p-postList__link").attr("href");
                    news_title = chunks.select(".p-postList__title").first().text();
                    datetime = chunks.select(".c-postTimes__posted").attr("datetime");
                }
                if(!news_title.isEmpty() && !datetime.isEmpty() && !News_url.isEmpty()) {
                    CommonParam cp = CommonParam.getInstance();
                    String pagecommand = "/page/" ;
                    // Paging suffix by type range: below 50 "/page/", below 100 "/?paged=" or
                    // "&paged=" depending on ismulti. Type 3 with ismulti 1 is then forced to
                    // "&paged=".
                    if(which < 50){
                        pagecommand = "/page/" ;
                    }else if(which < 100){
                        pagecommand = (ismulti == 0) ? "/?paged=" : "&paged=" ;
                    }else{
                        pagecommand = "/?sp=";
                    }
                    if(ismulti == 1 && which == 3) pagecommand = "&paged=";
                    RssItem item = new RssItem();
                    // Text under 15 characters is taken as a bare date. For example, a
                    // 10-character YYYY/MM/DD becomes YYYY-MM-DD, and an hour is added from
                    // CommonParam.
                    if(datetime.length() < 15){
                        // 日付だけの場合は時刻を補う
                        datetime = datetime.replaceAll( "[./]", "-");

                        String localurl;
                        // The paging suffix is cut off so every page of a source shares one key.
                        // For example, "S/page/3" becomes "S"; index > 0 leaves a URL that starts
                        // with the suffix unchanged.
                        int index = source_url.indexOf(pagecommand);
                        if(index >0){
                            localurl =  source_url.substring(0, index);
                        }else{
                            localurl = source_url;
                        }
                        String hour = "";
                        if(ismulti == 0){
                            hour = String.valueOf(cp.GetFeedCreatedHour(localurl, datetime , which));
                        }else{
                            hour = String.valueOf(cp.GetFeedCategoryCreatedHour(localurl, datetime , which));
                        }
                        // The time is set to the last second of the looked-up hour. For example,
                        // hour 14 gives "D 14:59:59".
                        item.setDate(datetime + " " + hour + ":59:59");
                        item.setFeedDate(datetime);
                    }else{
                        // Dots and slashes in the first 15 characters become dashes. Dots from
                        // index 15 onward become colons.
                        datetime = datetime.substring(0,15).replaceAll( "[./]", "-") + datetime.substring(15).replace(".", ":");
                        item.setPubDate(datetime);
                    }

                    item.setTopTitle(top_title);
                    item.setTitle(news_title);
                    item.setLink(News_url);
                    items.add(item);
                }
            }
        }
        if(items.size() == 0) return null;
        BlogFilter blogFilter = BlogFilter.getInstance();
        if(blogFilter.IsBlockBlogUrl(items.get(0).getLink(),top_title)) return null;
        // The fetched URL, not the first item's link, is passed to the filter.
        blogFilter.AddBlogFilter(source_url,top_title);
        return items;
    }

    public static List<RssItem> SortLatestRssItemNo( List<RssItem>[] stories) {
        // Merges lists that each hold newest first by repeatedly taking the newest head, and
        // returns at most 50 items. The input is changed in place: empty lists become null in the
        // array, and taken items are removed from their lists.
        List<RssItem> sort_stories= new ArrayList<>();
        int i;
        for(i = 0; i<stories.length ; i++){
            if(stories[i] == null) continue;
            // A list that is empty from the start is set to null so the merge skips it. Otherwise
            // the first such list found would end the merge at once.
            if(stories[i].size() == 0) stories[i] = null;
        }
        i = 0;
        for (;;) {
            int j;
            int index = 0;
            Date latest_date = null;
            for(j = 0; j<stories.length ; j++){
                if(stories[j] == null) continue;
                if(stories[j].size() > 0){
                    Date date = stories[j].get(0).getDate();
                    // The first non-empty list's head sets the starting point, even when its date
                    // is null. A later non-null head then replaces a null starting date.
                    if(latest_date == null){
                        index = j;
                        latest_date = date;
                    }
                    if(date != null && latest_date != null ){
                        // Only a strictly later date takes over, so on equal dates the list with
                        // the lower index wins.
                        if(date.after(latest_date)) {
                            index = j;
                            latest_date = date;
                        }
                    }
                }else{
                    // いずれかのリストが尽きたら終了
                    latest_date = null;
                    break;
                }
            }
            // latest_date stays null when no list is left or every head has a null date, and that
            // ends the loop.
            if(latest_date != null){
                sort_stories.add(stories[index].get(0));
                stories[index].remove(0);
            }
            else {
                break;
            }
            i++;
            if (i == 50) break; // 50件だけ取得する
        }
        return sort_stories;
    }

    public static OkHttpClient.Builder enableTls12OnPreLollipop(OkHttpClient.Builder client) {
        // Acts only for API levels 16 through 21, that is, from JELLY_BEAN up to but not including
        // LOLLIPOP_MR1; for other levels the builder is returned as it came.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments make the context use the default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                // Specs are tried in this order: modern TLS limited to 1.2, then the compatible
                // TLS set, then CLEARTEXT so plain http URLs still work.
                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // Any failure is only logged, and the builder keeps whatever was set before the
                // failure.
                Log.e("OkHttpTLSCompat", "Error while setting TLS 1.2", exc);
            }
        }

        return client;
    }

    public static List<RssItem> parseFeedRssSourceForSpecial(int card_index, String source_url, String device_ua_string) throws IOException {
        // Reads RSS like parseFeedRssSource but takes links only from comments, cut at "#". Items
        // whose pubdate does not parse are skipped. There is no block check after parsing and no
        // AddBlogFilter call. The category page counter is always set, even when null is then
        // returned.
        List<RssItem> items= new ArrayList<>();
        BlogFilter blogFilter = BlogFilter.getInstance();
        if(blogFilter.IsBlockBlogUrl(source_url,"")) return null;
        String top_title = "";
        String news_title = "";
        String datetime   = "";
        String comments_url = "";
        String News_url   = "";

        InputStream body;
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .cache(null);
        okBuilder = enableTls12OnPreLollipop(okBuilder);
        OkHttpClient client = okBuilder
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(new URL(source_url))
                .header("User-Agent",device_ua_string)
                .build();
        Response response = client.newCall(request).execute();
        body = response.body().byteStream();

        BufferedReader reader = new BufferedReader(new InputStreamReader(body, Charsets.UTF_8));
        String line;
        StringBuilder sb = new StringBuilder();
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        reader.close();
        Document doc = Jsoup.parse(sb.toString());
        top_title = doc.select("title").first().text();
        Elements elements = doc.select("item");
        for (Element element : elements) {
            // ブログエントリアイテムの作成
            RssItem item = new RssItem();

            news_title = element.select("title").text();
            datetime = element.select("pubdate").text();
            comments_url = element.select("comments").text();
            // An item without comments splits to a single empty string, so its URL is empty and it
            // is not stored.
            News_url = comments_url.split("#")[0];

            SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
            try {
                Date date = format.parse(datetime);
                datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
                // The check sits inside the try, so only items whose date parsed are considered.
                if(!news_title.isEmpty() && !datetime.isEmpty() && !News_url.isEmpty()){
                    item.setTopTitle(top_title);
                    item.setTitle(news_title);
                    item.setPubDate(datetime);
                    item.setLink(News_url);
                    items.add(item);
                }
            }catch (Exception e){
                Log.d("Debug ParseFeedRss Sp:",e.getMessage());
            }
        }
        CommonParam cp = CommonParam.getInstance();
        cp.SetFeedCategoryNewsListPage(card_index, 2);
        // This runs before the empty check, so it also receives an empty list.
        cp.InitFeedCategorySpecialCreatedHour(items);
        if(items.size() == 0) return null;
        return items;
    }
}
