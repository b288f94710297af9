/*
 * Decides whether a feed's audio may be added to the player playlist or the feed may be
 * downloaded, deletes a saved feed together with its files, directories and playlist entry, and
 * restyles feed HTML for display. Database work goes through DatabaseHelper callbacks, so every
 * check-then-act step runs inside a query's onSuccess rather than before the calling method
 * returns. Users who are not logged in may proceed only while the audio table holds fewer than 10
 * rows or the feed table fewer than 3; otherwise an upgrade dialog appears. The styling methods
 * parse with Jsoup, wrap content in an html shell with a device-width viewport and zero body
 * margin, and set inline styles whose colours switch on UiUtils.isNightMode().
 */
package io.github.renmezo.easynews.f.feed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.data.provider.AudioTable;
import io.github.renmezo.easynews.data.provider.FeedTable;
import io.github.renmezo.easynews.dialog2.ReportFeedDialogFragment;
import io.github.renmezo.easynews.feedsheet.DownloadsFragment;
import io.github.renmezo.easynews.core.player.AudioItem;
import io.github.renmezo.easynews.core.audio.AudioPathResolver;
import io.github.renmezo.easynews.download.DownloadDialogs;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.resolver.DatabaseCallback;
import io.github.renmezo.easynews.resolver.DatabaseHelper;
import io.github.renmezo.easynews.preferences.NetworkUtils;

import java.io.File;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

public class FeedHelper {

    /**
     * Logged-in users go straight to the duplicate check; others first count playlist rows
     * asynchronously, so the add happens later inside the count callback. For example, a count of
     * 9 adds the audio, while a count of 10 shows the upgrade dialog instead.
     */
    public static void addToPlayer(Context context, FeedItem feedItem){
        if(NetworkUtils.isLoggedIn(context)){
            addAudioIfAbsent(context, feedItem);
        } else {
            DatabaseHelper.countRows(
                    context,
                    AudioTable.CONTENT_URI,
                    count -> {
                if (count < 10) {
                    addAudioIfAbsent(context, feedItem);
                } else {
                    UiUtils.showUpgradePlanDialog(context, context.getString(R.string.please_upgrade_to_prime_plan, context.getString(R.string.add_more_than_10_audios_to_player)));
                }
            });
        }
    }

    /**
     * Only these three entities are turned back into characters; "&amp;" and any others stay as
     * they are. replaceAll takes a regex, but "&lt;" has no special characters, so it acts like a
     * plain replace. For example, "&lt;b&gt;" becomes "<b>".
     */
    public static String unescapeHtml(String escapedHtml) {
        escapedHtml = escapedHtml.replaceAll("&lt;", "<");
        escapedHtml = escapedHtml.replace("&gt;", ">");
        escapedHtml = escapedHtml.replace("&#34;", "\"");
        return escapedHtml;
    }

    /**
     * Counts saved feeds rather than playlist rows. Fewer than 3 lets the duplicate check run, and
     * 3 or more shows the upgrade dialog. Logged-in users skip the count.
     */
    public static void downloadFeed(Context context, FeedItem feedItem, boolean fileNotExist) {
        if(NetworkUtils.isLoggedIn(context)){
            startDownloadIfAbsent(context, feedItem, fileNotExist);
        } else {
            DatabaseHelper.countRows(context, FeedTable.CONTENT_URI, count -> {
                if (count <3 ) {
                    startDownloadIfAbsent(context, feedItem, fileNotExist);
                } else {
                    UiUtils.showUpgradePlanDialog(context, context.getString(R.string.please_upgrade_to_prime_plan, context.getString(R.string.download_more_than_3_feeds)));
                }
            });
        }
    }

    /**
     * The playlist is searched by the id AudioPathResolver derives from the feed. deleteFeed uses
     * the same id to remove the entry, so both must derive it the same way.
     */
    private static void addAudioIfAbsent(Context context, FeedItem feedItem) {
        // 检查是否存在
        String audio_id = "audio_id=? ";
        String audio_id_value = AudioPathResolver.getAudioId(feedItem);
        String[] selectionArgs = {audio_id_value};

        DatabaseHelper.queryRecords(
                context,
                AudioTable.CONTENT_URI,
                null,
                audio_id,
                selectionArgs,
                null,
                new DatabaseCallback<Cursor>() {
                    @Override
                    public void onSuccess(Cursor result) {

                        // No matching row adds the audio, and exactly one row shows the
                        // already-added toast. Two or more rows do nothing, and so does a query
                        // error, because onError is empty.
                        if (result.getCount() == 0) {

                            // The title is stripped to plain text through extractText before it is
                            // stored as the playlist item's name.
                            AudioPathResolver.addToPlaylist(
                                    context,
                                    new AudioItem(
                                            AudioPathResolver.getAudioId(feedItem),
                                            "DOWNLOADED_FEED_AUDIO",
                                            extractText(feedItem.getTitle()),
                                            feedItem.getImagePath(),
                                            feedItem.getAudioPath()
                                    )
                            );
                        } else if (result.getCount() == 1) {
                            // duplicated audio exit(query result is not null)
                            UiUtils.showToast(context.getString(R.string.already_added2player), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
    }


    //region path utils
    public static String feedDirectory(String feed_channel_id) {
        // Returns a relative path that UiUtils.getFilePath turns into a full one, as deleteFeed
        // does. For example, channel "c1" gives "feeds/c1".
        return "feeds" + "/" + feed_channel_id;
    }

    /**
     * Each feed's directory is nested inside its channel's directory. For example, channel "c1"
     * with feed "f9" gives "feeds/c1/f9".
     */
    public static String feedFilePath(String feed_channel_id, String feed_id) {
        return "feeds" + "/" + feed_channel_id + "/" + feed_id;
    }

    /**
     * The feed row is matched by feed_id alone. Files and the playlist entry are removed only in
     * the success callback, so a failed delete leaves everything on disk. fragment may be null
     * when there is no list to refresh.
     */
    public static void deleteFeed(Context context, FeedItem feedItem, DownloadsFragment fragment) {
        String selection = "feed_id=?";
        String[] selectionArgs = { feedItem.getId() };

        DatabaseHelper.deleteRecords(
                context,
                FeedTable.CONTENT_URI,
                selection,
                selectionArgs,
                new DatabaseCallback<Integer>() {
                    @Override
                    public void onSuccess(Integer result) {
                        //delete file if exist
                        if(feedItem.hasAudio()){
                            // Each media file is deleted only when the matching has-flag says the
                            // feed owns it.
                            UiUtils.deleteFileInThread(UiUtils.getFilePath(context,feedItem.getAudioPath()));
                        }
                        if(feedItem.hasImage()){
                            UiUtils.deleteFileInThread(UiUtils.getFilePath(context,feedItem.getImagePath()));
                        }
                        if(feedItem.hasVideo()){
                            UiUtils.deleteFileInThread(UiUtils.getFilePath(context,feedItem.getVideoPath()));
                        }

                        // The feed's own directory is removed before the channel directory is
                        // checked, so the check below sees the channel directory empty once no
                        // other feed remains in it.
                        UiUtils.deleteDirectory(UiUtils.getFilePath(context, feedFilePath(feedItem.getChannelId(), feedItem.getId())));
                        String feed_channel_dir = UiUtils.getFilePath(context, feedDirectory(feedItem.getChannelId()));
                        // isDirectoryEmpty also returns true when the path is missing or is not a
                        // directory.
                        if(isDirectoryEmpty(feed_channel_dir)){
                            UiUtils.deleteDirectory(feed_channel_dir);
                        }

                        //刷新下载列表
                        if(fragment != null){
                            // The list is reloaded after the file deletions have been started.
                            fragment.loadFeeds();
                        }

                        // 同时删除播放列表中对应的音频
                        String audio_id = "audio_id=?";
                        String[] selectionArgs = {AudioPathResolver.getAudioId(feedItem)};
                        // No callback is passed, so the result of removing the playlist entry is
                        // not reported.
                        DatabaseHelper.deleteRecords(context, AudioTable.CONTENT_URI,
                                audio_id, selectionArgs, null);
                    }

                    @Override
                    public void onError(String error) {

                    }
                }
        );

    }

    /**
     * The feed is matched on both feed_id and channel_id. No row opens the downloader, one row
     * shows the already-downloaded toast, and query errors are ignored.
     */
    private static void startDownloadIfAbsent(Context context, FeedItem feedItem, boolean fileNotExist) {
        // 检查数据库中是否存在该文章
        String feed_id_value = feedItem.getId();
        String channel_id_value = feedItem.getChannelId();
        String selection = "feed_id=? AND channel_id=?";
        String[] selectionArgs = { feed_id_value,channel_id_value };

        DatabaseHelper.queryRecords(
                context,
                FeedTable.CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null,
                new DatabaseCallback<Cursor>() {
                    @Override
                    public void onSuccess(Cursor result) {

                        if (result.getCount() == 0) {
                            // 文章不存在，开始下载
                            DownloadDialogs.showFeedDownloader(context, feedItem, true);
                        } else if (result.getCount() == 1) {
                            // 文章已存在，不进行下载
                            UiUtils.showToast(context.getString(R.string.already_downloaded), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                }
        );
    }

    /**
     * listFiles returns null for a missing path, a non-directory or an I/O error, and each of
     * those cases counts as empty here.
     */
    public static boolean isDirectoryEmpty(String directoryPath) {
        File directory = new File(directoryPath);
        File[] files = directory.listFiles();
        return files == null || files.length == 0;
    }
    //endregion

    //region Feeds Parsers
    public static String extractText(String html) {
        // 解析 HTML
        Document doc = Jsoup.parse(html);

        // 提取文本内容
        return doc.text();
    }

    /**
     * Wraps the content in the html shell, styles the body, then rewrites p, div, a, iframe, table
     * and img elements in that order. It returns the whole document serialized, head included.
     */
    public static String styleArticleHtml(String content){
        String articleStyle = "max-width: 100%; height: auto;";

        String preString;
        preString = "<html><meta name=\"viewport\"content=\"width=device-width\" /><style>body {   margin:0px;}</style><body>";

        if(UiUtils.isNightMode()){
            articleStyle += " color:#d8d8d8;";
        }

        Document doc = Jsoup.parse(preString + content + "</body></html>");

        articleStyle += " margin:0px;";
        articleStyle += " padding:0px;";
        articleStyle += " text-align:justify;";
        articleStyle += " line-height:1.6;";
        doc.body().attr("style",articleStyle);

        // 修改 <p> 标签的字体大小和颜色
        Elements paragraphs = doc.select("p");
        for (Element paragraph : paragraphs) {

            // The paragraph's existing style is appended after the added declarations, and later
            // CSS declarations win. For example, "font-size:20px" becomes
            // "font-size:16px;font-size:20px", and 20px applies.
            String style = paragraph.attr("style");
            if(UiUtils.isNightMode()){
                paragraph.attr("style", "font-size:16px; color:#d8d8d8; " + style);
            } else {
                paragraph.attr("style", "font-size:16px;" + style);
            }
        }

        // 移除 <div> 的原有样式，深色模式下设置文字颜色
        Elements divs = doc.select("div");
        for (Element div : divs){
            // Existing div styles are dropped rather than merged. A colour is set only in night
            // mode.
            div.removeAttr("style");
            if(UiUtils.isNightMode()){
                div.attr("style", "color:#d8d8d8;");
            }
        }

        // 修改 <a> 标签的字体大小和颜色
        Elements links = doc.select("a");
        for (Element link : links) {
            link.attr("style", "color:#00b85e;");

            // A link with this href is rewritten to a fixed address carrying the link's id as its
            // query, so it passes the scheme check below and is not stripped.
            if(link.attr("href").equals("javascript:void(0)")){
                link.attr("href","https://meta.data/?"+link.attr("id"));
            }

            // Any href that does not start with "http" (relative paths, anchors, mailto) is
            // unwrapped or removed. For example, href "/page" with the text "More" leaves the
            // plain text "More".
            if(!link.attr("href").startsWith("https") && !link.attr("href").startsWith("http")){

                // 无文字则移除标签，否则只保留文字
                if(link.text().isEmpty()){
                    link.remove();
                } else{
                    // Only the link's text survives, so any markup nested inside it is lost.
                    link.replaceWith(new TextNode(link.text()));
                }

            }
        }

        //调整iframe大小
        Elements iframes = doc.select("iframe");
        for (Element iframe: iframes) {
            iframe.attr("style", "max-width: 100%; height: auto;");
        }

        //调整表格最大尺寸
        Elements tables = doc.select("table");
        for (Element table: tables) {
            table.attr("style","max-width: 100%; height: auto;");
        }

        //调整媒体文件最大尺寸，移除无效链接
        Elements medias = doc.select("img");
        for (Element media : medias) {
            media.attr("style", "max-width: 100%; height: auto;");
            media.attr("display", "inline");

            // Images whose src is relative or uses any other scheme are removed from the document.
            if(!media.attr("src").startsWith("https") && !media.attr("src").startsWith("http")){
                media.remove();
            }

        }
        return doc.toString();
    }

    /**
     * parseSummaryDocument wraps the summary in a div with the id "summary", so the lookup below
     * finds it. The style clamps the text to 4 lines with an ellipsis, and fade adds an opacity of
     * 0.4.
     */
    public static String styleSummaryPreview(String summary, boolean fade){
        String summaryStyle = "font-size:12px;" +
                "overflow: hidden;" +
                "text-overflow: ellipsis;" +
                "display: -webkit-box;" +
                "-webkit-line-clamp:4;" + // 设置显示的行数
                "line-height: 1.3;" +   // 设置行间距
                "-webkit-box-orient: vertical;"; // 设置盒子的方向
        // 解析HTML，重新美化简介文本

        if(UiUtils.isNightMode()){
            summaryStyle += "color:#d8d8d8;";
        }

        Document doc = parseSummaryDocument(summary);

        Element p = doc.getElementById("summary");

        if(fade){
            p.attr("style", summaryStyle + "opacity: 0.4;");
        }else {
            p.attr("style", summaryStyle);
        }

        // 修改 <a> 标签的字体大小和颜色
        Elements links = doc.select("a");
        for (Element link : links) {
            link.attr("style", "color:#00b85e;");
        }

        return doc.toString();
    }

    /**
     * Uses the same pattern as styleSummaryPreview but for a title, which buildTitleDocument puts
     * in a p with the id "title": 14px bold text, optionally faded.
     */
    public static String styleTitleSmall(String title, boolean fade){
        String summaryStyle = "font-size:14px; font-weight: bold; max-width: 100%; height: auto;";

        if(UiUtils.isNightMode()){
            summaryStyle += "color:#d8d8d8;";
        }

        summaryStyle += " line-height:1.6;";

        Document doc = buildTitleDocument(title);

        Element p = doc.getElementById("title");

        if(fade){
            p.attr("style", summaryStyle + "opacity: 0.4;");
        }else {
            p.attr("style", summaryStyle);
        }

        return doc.toString();
    }

    /**
     * The card's background and text colours switch on night mode. Every link's href is replaced
     * with the fixed address plus its id, whatever it was before; a link without an id gets an
     * empty query.
     */
    public static String styleSummaryCard(String summaryHtml) {
        Document doc = parseSummaryDocument(summaryHtml);

        Element p = doc.getElementById("summary");
        if(UiUtils.isNightMode()){
            p.attr("style", "font-size:14px; background-color:#595959; color:#d8d8d8; padding:2px 4px; line-height:1.6;");
        } else {
            p.attr("style", "font-size:14px; background-color:#f2f2f2; color:#737373; padding:2px 4px; line-height:1.6;");
        }


        // 修改 <a> 标签的字体大小和颜色
        Elements links = doc.select("a");
        for (Element link : links) {
            link.attr("style", "color:#00b85e;");
            link.attr("href", "https://meta.data/?"+link.attr("id"));
        }

        return doc.toString();
    }

    /**
     * Builds a large 20px bold title, adding the light text colour only in night mode.
     */
    public static String styleTitleLarge(String title){
        Document doc = buildTitleDocument(title);

        Element p = doc.getElementById("title");
        if(UiUtils.isNightMode()){
            p.attr("style", "font-size:20px; color:#d8d8d8; font-weight:bold; max-width: 100%; height: auto; line-height:1.6;");
        } else {
            p.attr("style", "font-size:20px; font-weight:bold; max-width: 100%; height: auto; line-height:1.6;");
        }

        return doc.toString();
    }

    /**
     * Removes every rt element, which holds the ruby annotation, and keeps the base text. Because
     * the whole document is serialized, a fragment comes back wrapped in html, head and body.
     */
    public static String stripRubyTags(String html) {
        Document doc = Jsoup.parse(html);
        Elements rubyTags = doc.select("rt");
        rubyTags.remove();
        return doc.toString();
    }

    /**
     * The title is inserted unescaped, so any markup in it is parsed as children of the title
     * paragraph.
     */
    private static Document buildTitleDocument(String title) {
        String preString = "<html><meta name=\"viewport\"content=\"width=device-width\" />"
                + "<style>body {   margin:0px;}</style>"
                + "<body><p id=\"title\">";
        String postString = "</p></body></html>";
        return Jsoup.parse(preString + title + postString);
    }

    /**
     * Only the inner HTML of the first p is kept when one exists. For example, "<p>a</p><p>b</p>"
     * keeps just "a". Without any p, the original string is wrapped whole.
     */
    private static Document parseSummaryDocument(String summary) {
        Document document = Jsoup.parse(summary);
        Element p = document.select("p").first();
        if(p != null){
            summary = p.html();
        }
        return Jsoup.parse("<html><meta name=\"viewport\"content=\"width=device-width\"" +
                " /><style>body {   margin:0px;}</style><body><div id=\"summary\">" + summary +
                "</div></body></html>");
    }
    //endregion

    //region Save and Report
    public static void showReportDialog(Context context,FeedItem feedItem) {
        // The context must be an AppCompatActivity; any other context makes this cast throw
        // ClassCastException.
        FragmentManager fm = ((AppCompatActivity)context).getSupportFragmentManager();
        ReportFeedDialogFragment dialog = ReportFeedDialogFragment.newInstance(feedItem);

        dialog.show(fm, "report_feed_dialog");
    }

    public static void shareFeed(Context context, FeedItem feedItem) {
        // Shares the title as plain text, followed by the feed URL on the next line.
        UiUtils.shareText(context, extractText(feedItem.getTitle()) + "\n" + feedItem.getUrl());
    }

    /**
     * Inserts the row that fillContentValues builds, without the duplicate check that
     * startDownloadIfAbsent runs first. Success shows a toast, and an error is only logged.
     */
    public static void saveFeed(Context context, FeedItem feedItem) {
        // 添加到数据库中
        ContentValues values = new ContentValues();
        feedItem.fillContentValues(values);

        DatabaseHelper.insertRecord(context, FeedTable.CONTENT_URI, values, new DatabaseCallback<Uri>() {
            @Override
            public void onSuccess(Uri result) {
                // 插入成功
                String message = context.getString(R.string.download_succeed);
                UiUtils.showToast(message, Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(String error) {
                // 处理错误
                Log.d("database error", error);
            }
        });
    }
    //endregion
}
