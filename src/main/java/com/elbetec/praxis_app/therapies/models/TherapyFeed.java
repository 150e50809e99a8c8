/*
 * Loads and cancels a patient's therapies through the practice server's XML endpoints and reports
 * the outcomes on the EventBus instead of returning them. Both static requests send the current
 * account's user id and token. Each response is entity-unescaped, parsed with DOM and checked for
 * an error_root element before anything else. reload builds a new TherapyFeed of Therapy objects
 * with phases and notifications and posts it as "therapies_reloaded". deleteTherapy posts
 * "therapy_cancelled" and then starts reload, so a successful cancel is followed by a new feed.
 * Parse exceptions are logged, sent to FirebaseService and turned into the matching failure event.
 */
package com.elbetec.praxis_app.therapies.models;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.AccountInfo;
import com.elbetec.praxis_app.core.services.NetworkManager;
import com.elbetec.praxis_app.therapies.TherapiesMessageEvent;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.FirebaseService;
import com.elbetec.praxis_app.utils.StringHelper;

import de.elbetec.libs.common.ServiceLocator;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.eventbus.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An instance is only the list of therapies from one reload; the receiver of the event keeps it.
 */
public class TherapyFeed {
    private static final String TAG = "TherapyFeed";
    public List<Therapy> therapies = new ArrayList<Therapy>();

    /**
     * Cancels one treatment on the server. Unlike reload, the request is built with
     * doNotLoadFromCacheOnFailure.
     */
    public static void deleteTherapy(final String therapy_id) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("patient_id",MyApplication.instance.getAccount().userId);
        params.put("patient[token]", AccountInfo.getInstance().getCredentials().getToken());
        params.put("treatment_id",therapy_id);
        NetworkManager.createRequest().auth("notification").method("get")//NOTE: create request and performing it
                .praxisUrl("treatments/cancel_treatment.xml")//NOTE: name of the request
                .parameters(params).doNotLoadFromCacheOnFailure().useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception e) {
                            // A network failure posts "cannot_cancel_therapy" with the exception's
                            // localized message.
                            EventBus.getDefault().post(new TherapiesMessageEvent("cannot_cancel_therapy").desc(e.getLocalizedMessage()));
                    }

                    @Override
                    public void onResponse(String response) {
                        try {

                            InputSource is = new InputSource();
                            response = StringHelper.unescapeEntities(response);
                            is.setCharacterStream(new StringReader(response));
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            dbf.setNamespaceAware(true);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(is);
                            doc.getDocumentElement().normalize();
                            // The server reports errors in an error_root element. Its child at
                            // index 0 is read as the code and the child at index 1 as the message
                            // text. These positional reads need those first two children to be
                            // elements with text and no whitespace nodes between them; any other
                            // shape throws and ends in the catch block.
                            NodeList error_roots = doc.getElementsByTagName("error_root");

                            if(error_roots.getLength() > 0) {
                                String errorTxt = error_roots.item(0).getChildNodes().item(1).getFirstChild().getNodeValue();    // 	<message>
                                String errorCode = error_roots.item(0).getChildNodes().item(0).getFirstChild().getNodeValue();

                                // A server error is posted with its code and text and logged to
                                // Firebase, and no reload follows.
                                EventBus.getDefault().post(new TherapiesMessageEvent("cannot_cancel_therapy").desc(errorTxt).code(errorCode));
                                FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                                firebaseService.logEvent("cannot_cancel_therapy", "error", errorTxt);
                                return;
                            }



                            // Success posts "therapy_cancelled" first; the list itself changes
                            // only when the following reload posts its feed.
                            EventBus.getDefault().post(new TherapiesMessageEvent("therapy_cancelled"));
                            // Reload therapies immediately after therapy has been deleted
                            TherapyFeed.reload();

                        } catch (Exception error) {
                            // Any exception while parsing, including a null node, ends here and is
                            // reported as a failed cancel.
                            Log.e("TherapyFeed","error by parse:" + error.getMessage());
                            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                            firebaseService.logEvent("error by parse therapy feed in cancel", "error", error.getMessage());
                            EventBus.getDefault().post(new TherapiesMessageEvent("cannot_cancel_therapy").desc(error.getLocalizedMessage()));

                        }                    }
                }).perform();
    }

    /**
     * Fetches every treatment for the current account. Nothing is returned: listeners receive
     * either "therapies_reloaded" with the new feed or "cannot_reload_therapies" with a
     * description.
     */
    public static void reload() {

        Log.i(TAG, "try to reload therapies");

        HashMap<String, Object> params = new HashMap<>();
        params.put("patient_id",MyApplication.instance.getAccount().userId);
        params.put("patient[token]", AccountInfo.getInstance().getCredentials().getToken());

        NetworkManager.createRequest().auth("notification").method("get")//NOTE: create request and performing it
                .praxisUrl("treatments/index_patient.xml")//NOTE: name of the request
                .parameters(params).useCallback(new NetworkManager.Callback() {
                    @Override
                    public void onFailure(Exception error) {
                        Log.e(TAG, "therapies not found");
                        // A network failure posts "cannot_reload_therapies" with the exception's
                        // localized message.
                        EventBus.getDefault().post(new TherapiesMessageEvent("cannot_reload_therapies").desc(error.getLocalizedMessage()));
                    }

                    @Override
                    public void onResponse(String response) {
                        // Times only the response handling, for the log line after the feed is
                        // posted.
                        long startTime = System.currentTimeMillis();
                        try {

                            InputSource is = new InputSource();
                            response = StringHelper.unescapeEntities(response);
                            is.setCharacterStream(new StringReader(response));
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            dbf.setNamespaceAware(true);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            Document doc = db.parse(is);
                            doc.getDocumentElement().normalize();
                            NodeList error_roots = doc.getElementsByTagName("error_root");
                            // Same error_root layout and positional reads as in deleteTherapy; the
                            // error is posted and logged, and parsing stops.
                            if(error_roots.getLength() > 0) {
                                String errorTxt = error_roots.item(0).getChildNodes().item(1).getFirstChild().getNodeValue();    // 	<message>
                                String errorCode = error_roots.item(0).getChildNodes().item(0).getFirstChild().getNodeValue();

                                EventBus.getDefault().post(new TherapiesMessageEvent("cannot_reload_therapies").desc(errorTxt).code(errorCode));
                                FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                                firebaseService.logEvent("cannot_reload_therapies", "error", errorTxt);
                                return;
                            }

                            // Now load the therapy root elements
                            TherapyFeed feed = new TherapyFeed();
                            // Each treatment element becomes one Therapy, in document order.
                            // getElementsByTagName searches all descendants, so each lookup below
                            // takes the first matching element anywhere inside the treatment.
                            NodeList nl = doc.getElementsByTagName("treatment");

                            for (int s = 0; s < nl.getLength(); s++) {
                                Therapy therapy = new Therapy();
                                Node fstNode = nl.item(s);
                                Element fstElmnt = (Element) fstNode;

                                // name and id are required: a missing element or empty text throws
                                // and aborts the whole reload, not just this treatment.
                                NodeList nameList = fstElmnt.getElementsByTagName("name");
                                Element nameElement = (Element) nameList.item(0);
                                nameList = nameElement.getChildNodes();
                                therapy.name = ((Node) nameList.item(0)).getNodeValue();

                                NodeList descList = fstElmnt.getElementsByTagName("id");
                                Element descElement = (Element) descList.item(0);
                                descList = descElement.getChildNodes();
                                therapy.id = ((Node) descList.item(0)).getNodeValue();

                                // The note element must exist, but its text may be empty; in that
                                // case therapy.note stays null.
                                descList = fstElmnt.getElementsByTagName("note");
                                descElement = (Element) descList.item(0);
                                descList = descElement.getChildNodes();
                                if (descList.getLength() > 0) therapy.note = ((Node) descList.item(0)).getNodeValue();

                                // active is true only for the text "true" in any letter case;
                                // anything else, such as "1", gives false.
                                descList = fstElmnt.getElementsByTagName("active");
                                descElement = (Element) descList.item(0);
                                descList = descElement.getChildNodes();
                                therapy.active = ((Node) descList.item(0)).getNodeValue().equalsIgnoreCase("true");


                                therapy.cancelled = fstElmnt.getElementsByTagName("name").item(0).getFirstChild().getNodeValue().equalsIgnoreCase("2");

                                // Child data comes from the first kid element. kid_id,
                                // kid_first_name and kid_last_name must all be present with text,
                                // or the reload fails.
                                NodeList kidsList =  fstElmnt.getElementsByTagName("kid");

                                Element kidsElement = (Element) kidsList.item(0);
                                descList = kidsElement.getElementsByTagName("kid_id");
                                descElement = (Element) descList.item(0);
                                descList = descElement.getChildNodes();

                                therapy.childId = ((Node) descList.item(0)).getNodeValue();

                                kidsElement = (Element) kidsList.item(0);
                                descList = kidsElement.getElementsByTagName("kid_first_name");
                                descElement = (Element) descList.item(0);
                                descList = descElement.getChildNodes();
                                String firstName = ((Node) descList.item(0)).getNodeValue();

                                kidsElement = (Element) kidsList.item(0);
                                descList = kidsElement.getElementsByTagName("kid_last_name");
                                descElement = (Element) descList.item(0);
                                descList = descElement.getChildNodes();

                                // The display name joins first and last name with one space, so
                                // "A" and "B" give "A B".
                                therapy.childName  = firstName + " " + ((Node) descList.item(0)).getNodeValue();


                                // Each treatment-block becomes a TherapyPhase, appended in
                                // document order.
                                NodeList phaseList = fstElmnt.getElementsByTagName("treatment-block");



                                for (int i = 0; i < phaseList.getLength(); i++) {

                                    TherapyPhase phase = new TherapyPhase();

                                    NodeList nodes = ((Element) phaseList.item(i)).getElementsByTagName("block_name");

                                    // block_name and cycle-id must each have a text child, or the
                                    // reload fails.
                                    phase.name = nodes.item(0).getFirstChild().getNodeValue();
                                    phase.cycle = ((Element) phaseList.item(i)).getElementsByTagName("cycle-id").item(0).getFirstChild().getNodeValue();
                                    phase.startDate = DateHelper.parse(((Element) phaseList.item(i)).getElementsByTagName("block_name").item(0).getFirstChild().getNodeValue(), "dd.MM.yyyy");
                                    phase.endDate = DateHelper.parse(((Element) phaseList.item(i)).getElementsByTagName("block_name").item(0).getFirstChild().getNodeValue(), "dd.MM.yyyy");

                                    // The notifications belong to the treatment. Only its first block carries
                                    // them, so Therapy.getNotifications lists each one once.
                                    NodeList notiflList = fstElmnt.getElementsByTagName("treatment-notification");

                                    // This loop sits inside the block loop, so a treatment with no
                                    // treatment-block elements gets no notifications at all.
                                    for (int t = 0; i == 0 && t < notiflList.getLength(); t++) {

                                        TherapyNotification notification = new TherapyNotification();

                                        // id and amount are stored as the raw text of their
                                        // elements.
                                        notification.id = ((Element) notiflList.item(t)).getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
                                        notification.amount = ((Element) notiflList.item(t)).getElementsByTagName("amount").item(0).getFirstChild().getNodeValue();
                                        NodeList atlist = ((Element) notiflList.item(t)).getElementsByTagName("sent-at");
                                        Node at = atlist.item(0).getFirstChild();
                                        // The quoted 'Z' in the pattern matches a literal letter
                                        // Z; locale and time zone are passed to DateHelper as
                                        // separate arguments.
                                        notification.date = DateHelper.parse(at.getNodeValue(),"yyyy-MM-dd'T'HH:mm:ss'Z'",  Locale.GERMANY, TimeZone.getTimeZone("Europe/Berlin"));

                                        String text = ((Element) notiflList.item(t)).getElementsByTagName("id").item(0).getFirstChild().getNodeValue();
                                        if(text.length() > 0 && !text.isEmpty() ) {
                                            notification.note = text;
                                        }
                                        phase.notifications.add(notification);
                                    }
                                    therapy.phases.add(phase);
                                }
                                // A therapy is added only after all its phases have been parsed.
                                // Because the feed is posted only after the loop, any exception
                                // discards the whole feed.
                                feed.getTherapies().add(therapy);
                            }
                            // Only a complete feed is ever posted.
                            EventBus.getDefault().post(new TherapiesMessageEvent("therapies_reloaded").feed(feed));
                            long endTime = System.currentTimeMillis();
                            long duration = (endTime - startTime);
                            Log.i(TAG, "parsing therapies done in " + duration + "ms");
                        } catch (Exception error) {
                            // Any failure, such as a missing required element, is logged, sent to
                            // Firebase and posted as "cannot_reload_therapies"; no partial feed is
                            // posted.
                            Log.e(TAG,"error by parse:" + error.getMessage());
                            FirebaseService firebaseService = ServiceLocator.getInstance().getService(FirebaseService.class);
                            firebaseService.logEvent("error by parse therapy feed by reload", "error", error.getMessage());
                            EventBus.getDefault().post(new TherapiesMessageEvent("cannot_reload_therapies").desc(error.getLocalizedMessage()));
                        }
                    }
                }).perform();
    }

    /**
     * Returns the live list itself; reload fills it through this getter.
     */
    public List<Therapy> getTherapies() {
        return therapies;
    }

    /**
     * Linear search by id that throws NoSuchElementException when no therapy matches instead of
     * returning null.
     */
    public Therapy getTherapy(String therapyId) {
        for (Therapy therapy : therapies) {
            if(therapy.getId().equals(therapyId)) return therapy;
        }
        throw new  NoSuchElementException(String.format("No therapy with id %s found.", therapyId));
    }

    /**
     * Replaces the list reference; the given list is stored as is.
     */
    public void setTherapies(List<Therapy> value){
        this.therapies = value;
    }

}
