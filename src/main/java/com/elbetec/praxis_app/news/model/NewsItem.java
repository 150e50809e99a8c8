/*
 * A news article record stored through greenDAO, plus static code that loads, refreshes and
 * renders articles. reloadRemotely fetches the feed URL from resources through NetworkManager and
 * passes the response text to parseJNI. parseJNI parses the text as XML, matches each item by guid
 * against stored rows, inserts unknown ones, overwrites their fields and saves them, then posts a
 * got_news or got_updates message. loadLast20 reads the newest stored items, and getFormattedText
 * merges one item into two HTML asset templates. The static isUpdating flag keeps a second fetch
 * from starting while one is running.
 */
package com.elbetec.praxis_app.news.model;

import android.text.TextUtils;
import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.R;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.NewsItemDao;
import com.elbetec.praxis_app.core.events.AppMessageEvent;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.utils.AppMessageService;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.ServiceLocator;
import de.elbetec.libs.common.file.FileUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.QueryBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class NewsItem{

    public static final String TAG = "News";

    /**
     * Set when a fetch starts and cleared when it fails or after its response is parsed; while it
     * is set, reloadRemotely returns at once.
     */
    public static Boolean isUpdating = false;

    public Long uid;

    public String guid = "";
    public String title = "";
    public String description = "";
    public String text = "";
    public String author = "";
    public String link = "";
    public String image = "";
    /**
     * New items default to the current time until a feed date is parsed into them.
     */
    public Date date = new Date();

    public NewsItem(){}

    /**
     * Returns up to 20 stored items, newest date first and equal dates ordered by guid ascending,
     * or an empty list when the database session cannot be obtained.
     */
    public static List<NewsItem> loadLast20(){

        AbstractDao dao = null;
        try {
            dao = DBHolder.getInstance().getDefSession().getNewsItemDao();
        } catch (Exception e) {
            return new ArrayList<>();
        }

        QueryBuilder qb = dao.queryBuilder();
        qb.orderDesc(NewsItemDao.Properties.Date);
        qb.orderAsc(NewsItemDao.Properties.Guid);
        qb.limit(20);
        List<NewsItem> entries = qb.list();

        return entries;
    }

    /**
     * Parses the feed text and writes its items to the database. Any exception, such as a missing
     * guid, title, description, content or link element, ends the loop, skips the message posting,
     * and is logged and reported to FirebaseService.
     */
    private static void parseJNI(String result){

        ArrayList<NewsItem> newArr = new ArrayList<>();

        Long start = System.currentTimeMillis();


        try {
            InputSource source = new InputSource();

            // Entities are unescaped before parsing, so the XML parser sees the resulting
            // characters rather than the entity references.
            String html = StringHelper.unescapeEntities(result);
            source.setCharacterStream(new StringReader(html));

            DocumentBuilderFactory factory_temp = DocumentBuilderFactory.newInstance();
            factory_temp.setNamespaceAware(true);
            DocumentBuilder builder_temp;
            builder_temp = factory_temp.newDocumentBuilder();
            // external entities resolve to nothing, so the feed cannot pull in other resources
            builder_temp.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder_temp.parse(source);
            doc.getDocumentElement().normalize();

            NodeList newsNodes = doc.getElementsByTagName("item");

            for (int j = 0; j < newsNodes.getLength(); j++) {

                Element node = (Element) newsNodes.item(j);

                AbstractDao dao = DBHolder.getInstance().getDefSession().getNewsItemDao();

                String guid = node.getElementsByTagName("guid").item(0).getTextContent();
                Log.d(TAG, "guid found: " + guid);

                // An item without a guid cannot be matched to a stored row, so it is skipped.
                if(guid.isEmpty()){
                    Log.e(TAG, "guid is empty - skipping");
                    continue;
                }

                NewsItem currItem = null;

                QueryBuilder qb = dao.queryBuilder();
                qb.where(NewsItemDao.Properties.Guid.eq(guid));
                List<NewsItem> localItems = qb.list();



                // An unknown guid is inserted right away with only its guid set and is recorded in
                // newArr. The fields filled in below reach the row through the save at the end of
                // the loop, which also updates rows that already existed.
                if(localItems.size() == 0){
                    Log.d(TAG, "news item " + guid + " not found in db - inserting!");
                    currItem = new NewsItem();
                    currItem.setGuid(guid);
                    dao.insert(currItem);
                    newArr.add(currItem);
                }
                else{
                    Log.d(TAG, "found: " + guid + " updating one");
                    currItem = localItems.get(0);
                }

                currItem.setTitle(node.getElementsByTagName("title").item(0).getFirstChild()
                        .getNodeValue());

                Log.d(TAG, "title: " + currItem.getTitle());

                currItem.setDescription(node.getElementsByTagName("description").item(0).getFirstChild().getNodeValue());
                currItem.setText(node.getElementsByTagName("content").item(0).getFirstChild().getNodeValue());

                String textTmp = node.getElementsByTagName("content").item(0).getFirstChild().getNodeValue();
                if(!textTmp.isEmpty()){
                    currItem.setText(textTmp);
                }

                // The author is optional: when it is missing, the item keeps its previous author,
                // or the empty default for a new item.
                try{
                    currItem.setAuthor(node.getElementsByTagName("author").item(0).getFirstChild().getNodeValue());
                }catch(Exception e){
                    Log.e(TAG, "cannot get author");
                }

                currItem.setLink(node.getElementsByTagName("link").item(0).getFirstChild().getNodeValue());

                String image = null;

                // The image URL comes from the src of the first img element; if that is missing or
                // empty, the url attribute of the first enclosure is used instead.
                if (node.getElementsByTagName("img").getLength() > 0){
                    try{
                        image = node.getElementsByTagName("img").item(0).getAttributes().getNamedItem("src").getNodeValue();
                    }catch(Exception e){
                        Log.e(TAG, "cannot get image url");
                    }
                }

                if ((image == null || image.isEmpty()) && node.getElementsByTagName("enclosure").getLength() > 0){
                    image = ((Element) node.getElementsByTagName("enclosure").item(0)).getAttribute("url");
                }

                // When neither source yields a value, the stored image stays as it was.
                if (image != null){
                    currItem.setImage(image);
                }

                String dateStr = null;
                NodeList dateNode = node.getElementsByTagName("pubDate");
                // Feeds that spell the element pubdate in lower case are read through this
                // fallback.
                if(dateNode.getLength() == 0){
                    Log.d(TAG, "string from pubDate not found");
                    dateStr = node.getElementsByTagName("pubdate").item(0).getFirstChild().getNodeValue();
                }
                else{
                    dateStr = dateNode.item(0).getFirstChild().getNodeValue();
                }

                // The pattern expects English weekday and month abbreviations followed by a zone
                // field, so it is parsed with a US English locale and UTC is passed as the time
                // zone, which makes the device language irrelevant.
                currItem.setDate(DateHelper.parse(dateStr, "EEE, dd MMM yyyy HH:mm:ss ZZZ",
                        new Locale("en", "US", "POSIX"), TimeZone.getTimeZone("UTC")));

                dao.save(currItem);
            }

            // got_news is posted only when at least one new guid was inserted; a feed that
            // contains only known items posts got_updates.
            if( newArr.size() > 0 ){
                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("got_news").type("news"));
            }
            else{
                ServiceLocator.getInstance().getService(AppMessageService.class).post(new AppMessageEvent("got_updates").type("news"));
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error by parsing news xml: " + e.getMessage());
            e.printStackTrace();
            ServiceLocator.getInstance().getService(FirebaseService.class).logEvent("Error by parsing news xml", "error", e.getMessage());
        }


        // Logs the time elapsed since start, and this also happens after a failed parse.
        Log.i(TAG, "DOM parsing done in "+(System.currentTimeMillis()-start+" ms") );
    }

    public static void reloadRemotely(){
        reloadRemotely(600);
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds the article HTML. The news sub-template replaces #text# in the main template, and the
     * later #text# replacement then fills the markers that the sub-template brought in with the
     * raw article HTML. Title, link and image are HTML-encoded, while text is inserted unencoded.
     * If either asset cannot be read, the main template is returned as it is, which may be null.
     */
    public String getFormattedText() {

        String template = FileUtils.readAppAsset("mainTemplate.html");
        String subTemplate = FileUtils.readAppAsset("newsTemplate.html");

        if(template == null || subTemplate == null){
            return template;
        }

        template = template.replace("#text#", subTemplate);
        template = template.replace("#title#", TextUtils.htmlEncode(title));
        template = template.replace("#link#", TextUtils.htmlEncode(link));
        template = template.replace("#image#", TextUtils.htmlEncode(image));
        template = template.replace("#text#", text);

        template = template.replace("#date#", DateHelper.format(date, "dd.MM.yyyy"));
        template = template.replace("#ostype#", "android");

        template = template.replace("#base_url#", MyApplication.getAppContext().getString(R.string.settings_webView));
        template = template.replace("local:/","file:///android_asset/");

        return template;

    }

    public String getGuid() {
        return guid;
    }

    public String getImage() {
        return image;
    }

    public String getLink() {
        return link;
    }

    public String getText() {
        return text;
    }

    public String getTitle() {
        return title;
    }

    public Long getUid() {
        return uid;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    /**
     * Starts an asynchronous GET of the news_feed_url resource unless a fetch is already running;
     * both callbacks clear the flag so that later calls can fetch again.
     */
    public static void reloadRemotely(int delay){
        if(isUpdating){ return; }

        isUpdating = true;
        String url = MyApplication.instance.getResources().getString(R.string.news_feed_url);

        NetworkManager.createRequest()
                .method("get")
                .url(url)
                .useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception e) {
                        isUpdating = false;
                    }

                    @Override
                    public void onResponse(String result) {

                        // The flag is cleared only after parsing finishes, so a reload requested
                        // during parsing returns without starting a fetch.
                        parseJNI(result);

                        isUpdating = false;
                    }
                }).perform();
    }
}
