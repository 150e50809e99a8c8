package com.elbetec.praxis_app.messages.model;

/**
 * A file attached to a message: its file name and its URL relative to api_base_url.
 */
public class Attachment {
    private final String name;
    private final String url;

    public Attachment(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
