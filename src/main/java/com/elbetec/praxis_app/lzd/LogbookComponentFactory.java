package com.elbetec.praxis_app.lzd;

import com.elbetec.praxis_app.logbook.model.Event;
import com.elbetec.praxis_app.logbook.model.Logbook;

import org.json.JSONObject;

/**
 * The parts of a logbook that differ by type. Each type has its implementation in
 * "lzd.<type>.LogbookFactory", created by reflection from the logbook's type.
 */
public interface LogbookComponentFactory {

    /**
     * The view LZD_LogbookActivity shows for the logbook.
     */
    LZD_View createStartView(Logbook logbook, LZD_LogbookActivity logbookActivity);

    /**
     * One event as an LZD entry, or null when the event cannot be formatted.
     */
    JSONObject formatAsJSON(Event event);

    /**
     * The whole logbook as an LZD upload, or null when it cannot be formatted.
     */
    JSONObject formatLogbookAsJSON(Logbook logbook);

    /**
     * Lets a type fix an event's comment before it is encrypted and sent to the server.
     */
    String reformatEventMetadata(String strMeta);

    /**
     * The row that represents a logbook of this type in the services list.
     */
    LZD_ListInfo getListInfo();

    /**
     * Runs for an LZD logbook each time its ranges are renewed.
     */
    void doPeriodicLZDWork(Logbook logbook);
}
